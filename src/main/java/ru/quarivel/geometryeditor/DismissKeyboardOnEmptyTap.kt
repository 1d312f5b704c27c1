/*
 * Watches each gesture on the Final pointer pass, which runs after children have had their turn,
 * and acts only when a tap finished without being taken. The modifier reads both controllers from
 * composition and keys its pointer handler on them, so the handler restarts when either changes.
 * The private helper handles one gesture per awaitEachGesture loop.
 */
package ru.quarivel.geometryeditor

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController

private suspend fun AwaitPointerEventScope.dismissKeyboardOnEmptyTap(
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
) {
    // requireUnconsumed=false lets an already consumed down through, so its consumption can still
    // be checked after the up.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
    val up = waitForUpOrCancellation(PointerEventPass.Final)
    // A null up means the gesture was cancelled; a consumed down or up means another handler took
    // the tap.
    if (up != null && !down.isConsumed && !up.isConsumed) {
        focusManager.clearFocus(force = true)
        keyboard?.hide()
    }
}

/**
 * Clears focus and hides the keyboard when a tap lands where nothing takes it.
 */
fun Modifier.dismissKeyboardOnEmptyTap(): Modifier = composed {
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    pointerInput(focusManager, keyboard) {
        awaitEachGesture { dismissKeyboardOnEmptyTap(focusManager, keyboard) }
    }
}
