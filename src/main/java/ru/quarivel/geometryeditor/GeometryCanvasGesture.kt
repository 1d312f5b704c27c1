package ru.quarivel.geometryeditor

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.hypot

/**
 * Gesture handling of the geometry canvas for one gesture. A single-finger touch-slop drag grabs
 * whatever [latestOnDragStart] found under the initial press and follows it per move, or pans the
 * plan when nothing was found. Two-finger gestures pan and zoom the plan around the gesture
 * centroid; once a pinch started, the rest of the gesture is consumed. A tap fires only when
 * neither a drag nor a pinch happened, and [latestOnDragEnd] fires when all pointers are up. The
 * callbacks are read live from the `State`s.
 */
internal suspend fun AwaitPointerEventScope.geometryCanvasGesture(
    latestOnTap: State<(Offset) -> Unit>,
    latestOnDragEnd: State<() -> Unit>,
    latestOnTransform: State<(Offset, Offset, Float) -> Unit>,
    latestOnDragStart: State<(Offset) -> Selection?>,
    latestOnDrag: State<(Selection, Offset) -> Unit>,
    latestOnPan: State<(Offset) -> Unit>,
) {
    // Passing requireUnconsumed = false lets the gesture start even when a child already consumed
    // the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    var target: Selection? = null
    var dragStarted = false
    var transforming = false
    var accumulated = Offset.Zero
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        if (pressed.isEmpty()) {
            if (!dragStarted && !transforming) latestOnTap.value(down.position)
            // This fires on every release, including after a tap or a pinch.
            latestOnDragEnd.value()
            return
        }
        if (pressed.size >= 2) {
            // Close any open drag before the pinch takes over.
            if (dragStarted) latestOnDragEnd.value()
            dragStarted = false
            target = null
            transforming = true
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            val centroid = event.calculateCentroid()
            // Skip frames whose zoom or centroid is not finite.
            if (zoom.isFinite() && centroid.x.isFinite() && centroid.y.isFinite()) {
                latestOnTransform.value(centroid, pan, zoom)
            }
            event.changes.forEach { it.consume() }
        } else if (transforming) {
            // After a pinch, a single remaining finger is consumed and never starts a drag.
            event.changes.forEach { it.consume() }
        } else {
            val change = pressed.first()
            val delta = change.position - change.previousPosition
            accumulated += delta
            if (!dragStarted && hypot(accumulated.x, accumulated.y) >= viewConfiguration.touchSlop) {
                // The target is looked up at the initial press, so it is whatever sat under the
                // finger before it moved.
                target = latestOnDragStart.value(down.position)
                dragStarted = true
            }
            if (dragStarted) {
                change.consume()
                // Only the current delta is passed on, so movement within the slop is dropped. A
                // null target pans instead.
                target?.let { latestOnDrag.value(it, delta) } ?: latestOnPan.value(delta)
            }
        }
    }
}
