package ru.quarivel.geometryeditor

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import kotlin.math.hypot
import org.locationtech.jts.geom.Geometry

/**
 * Gesture handling of the editable canvas for divider editing: a tap without drag or pinch selects
 * the zone under the press, two fingers pan and zoom, and a touch-slop drag first looks for a
 * divider hit in the selected zone (activating it and then editing it with each move), falling
 * back to a pan when nothing was hit. The callbacks and data are read live from the states.
 */
internal suspend fun AwaitPointerEventScope.editableDesignDividersGesture(
    room: Geometry,
    latestZones: State<List<Geometry>>,
    latestTransform: State<ViewTransform>,
    latestOnSelectZone: State<(Int) -> Unit>,
    latestOnTransform: State<(Offset, Offset, Float) -> Unit>,
    latestDividers: State<List<DesignDivider>>,
    latestSelectedZone: State<Int>,
    latestOnActivateDivider: State<(Int) -> Unit>,
    latestOnEditDivider: State<(Int, DividerDragHandle, Offset) -> Unit>,
    latestOnPan: State<(Offset) -> Unit>,
) {
    // Passing requireUnconsumed = false lets the gesture start even when another handler already
    // consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    var hit: DividerHit? = null
    var dragStarted = false
    var transforming = false
    var accumulated = Offset.Zero
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        if (pressed.isEmpty()) {
            if (!dragStarted && !transforming) {
                // Selects a zone only for a plain tap. The press point is converted to metric
                // coordinates first, and a null lookup result selects nothing.
                designZoneAtPoint(
                    latestZones.value,
                    latestTransform.value.toMetric(down.position),
                )?.let(latestOnSelectZone.value)
            }
            return
        }
        if (pressed.size >= 2) {
            // A second finger drops any divider hit, so the divider edit stops and the pinch takes
            // over.
            dragStarted = false
            hit = null
            transforming = true
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            val centroid = event.calculateCentroid()
            // Frames whose zoom or centroid is not finite are skipped, but their changes are still
            // consumed.
            if (zoom.isFinite() && centroid.x.isFinite() && centroid.y.isFinite()) {
                latestOnTransform.value(centroid, pan, zoom)
            }
            event.changes.forEach { it.consume() }
        } else if (transforming) {
            // Once a pinch has started, lifting back to one finger never resumes a drag or pan
            // until every pointer is up.
            event.changes.forEach { it.consume() }
        } else {
            val change = pressed.first()
            val delta = change.position - change.previousPosition
            accumulated += delta
            // The distance is the length of the summed deltas. For example, (6, 8) gives 10 px,
            // which is compared to touchSlop.
            if (!dragStarted && hypot(accumulated.x, accumulated.y) >= viewConfiguration.touchSlop) {
                // The hit test uses the initial press, not the current position. Handles get a 54
                // dp radius and the body 20 dp, both converted to pixels at the current density.
                hit =
                    findDividerHit(
                        room = room,
                        dividers = latestDividers.value,
                        transform = latestTransform.value,
                        point = down.position,
                        zoneIndex = latestSelectedZone.value,
                        handleThresholdPx = 54.dp.toPx(),
                        bodyThresholdPx = 20.dp.toPx(),
                    )
                hit?.let { latestOnActivateDivider.value(it.dividerIndex) }
                dragStarted = true
            }
            if (dragStarted) {
                change.consume()
                // Only this event's delta is applied, so movement inside the slop is never
                // replayed.
                hit?.let { latestOnEditDivider.value(it.dividerIndex, it.handle, delta) }
                    ?: latestOnPan.value(delta)
            }
        }
    }
}
