/*
 * Wraps cancelTransient as a no-argument callback holding the draft points and four editor states,
 * so callers pass one object instead of five.
 */
package ru.quarivel.geometryeditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CancelTransient(
    private val draftPoints: SnapshotStateList<MmPoint>,
    private val placementState: MutableState<PlacementDraft?>,
    private val selectionState: MutableState<Selection?>,
    private val toolState: MutableState<EditorTool>,
    private val messageState: MutableState<String?>,
) : () -> Unit {
    /**
     * Hands over the state containers themselves, not snapshots of their values, on every call.
     */
    override fun invoke() = cancelTransient(
        draftPoints = draftPoints,
        placementState = placementState,
        selectionState = selectionState,
        toolState = toolState,
        messageState = messageState,
    )
}
