package ru.quarivel.geometryeditor

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import kotlin.math.hypot
import org.locationtech.jts.geom.Geometry

/**
 * The previous room goes to undo; the view, zones and ids start over for the new room. CUSTOM
 * starts drawing the contour point by point.
 */
internal fun chooseTemplate(
    undo: SnapshotStateList<RoomDocument>,
    redo: SnapshotStateList<RoomDocument>,
    draftPoints: SnapshotStateList<MmPoint>,
    documentState: MutableState<RoomDocument>,
    selectionState: MutableState<Selection?>,
    placementState: MutableState<PlacementDraft?>,
    toolState: MutableState<EditorTool>,
    zoomState: MutableFloatState,
    panState: MutableState<Offset>,
    designCountState: MutableState<Int>,
    designDividersState: MutableState<List<DesignDivider>>,
    nextIdState: MutableLongState,
    messageState: MutableState<String?>,
    template: RoomTemplate,
) {
    if (documentState.value.base.isNotEmpty() || documentState.value.parts.isNotEmpty()) {
        undo += documentState.value
        redo.clear()
    }
    draftPoints.clear()
    documentState.value = templateDocument(template)
    selectionState.value = null
    placementState.value = null
    zoomState.floatValue = 1f
    panState.value = Offset.Zero
    designCountState.value = 1
    designDividersState.value = emptyList()
    nextIdState.longValue = 1L
    if (template == RoomTemplate.CUSTOM) {
        toolState.value = EditorTool.DRAW_BASE
        messageState.value = "Нажимайте на план, чтобы ставить углы"
    } else {
        toolState.value = EditorTool.EDIT
        messageState.value = null
    }
}

/**
 * Puts the drafted rectangle or circle, centred on the reticle, into the room.
 */
internal fun confirmPlacement(
    reticlePoint: MmPoint,
    placementState: MutableState<PlacementDraft?>,
    nextIdState: MutableLongState,
    documentState: MutableState<RoomDocument>,
    undo: SnapshotStateList<RoomDocument>,
    redo: SnapshotStateList<RoomDocument>,
    messageState: MutableState<String?>,
    toolState: MutableState<EditorTool>,
) {
    val draft = placementState.value ?: return
    val id = nextIdState.longValue
    val part = when (draft) {
        is PlacementDraft.Rectangle -> RoomPart.Polygon(
            id = id,
            points = placementRectangle(reticlePoint, draft.widthMm, draft.heightMm),
            operation = draft.operation,
        )
        is PlacementDraft.Circle -> RoomPart.Circle(
            id = id,
            center = reticlePoint.snapToMillimetre(),
            radiusMm = draft.radiusMm.coerceAtLeast(50.0),
            operation = draft.operation,
        )
    }
    undo += documentState.value
    redo.clear()
    documentState.value = documentState.value.copy(parts = documentState.value.parts + part)
    nextIdState.longValue = id + 1
    placementState.value = null
    toolState.value = EditorTool.EDIT
    messageState.value = if (draft.operation == BooleanOperation.CUT) "Вырез добавлен" else "Участок добавлен"
}

/**
 * While a contour is being drawn, undo removes its last point instead.
 */
internal fun undoAction(
    draftPoints: SnapshotStateList<MmPoint>,
    undo: SnapshotStateList<RoomDocument>,
    redo: SnapshotStateList<RoomDocument>,
    documentState: MutableState<RoomDocument>,
    selectionState: MutableState<Selection?>,
) {
    if (draftPoints.isNotEmpty()) {
        draftPoints.removeAt(draftPoints.lastIndex)
        return
    }
    if (undo.isEmpty()) return
    redo += documentState.value
    documentState.value = undo.removeAt(undo.lastIndex)
    selectionState.value = null
}

internal fun redoAction(
    redo: SnapshotStateList<RoomDocument>,
    undo: SnapshotStateList<RoomDocument>,
    documentState: MutableState<RoomDocument>,
    selectionState: MutableState<Selection?>,
) {
    if (redo.isEmpty()) return
    undo += documentState.value
    documentState.value = redo.removeAt(redo.lastIndex)
    selectionState.value = null
}

/**
 * A whole drag is one undo step: the room as it was when the drag began.
 */
internal fun finishDrag(
    undo: SnapshotStateList<RoomDocument>,
    redo: SnapshotStateList<RoomDocument>,
    dragOriginState: MutableState<RoomDocument?>,
    documentState: MutableState<RoomDocument>,
    snapTargetState: MutableState<MmPoint?>,
) {
    val origin = dragOriginState.value
    if (origin != null && origin != documentState.value) {
        undo += origin
        redo.clear()
    }
    dragOriginState.value = null
    snapTargetState.value = null
}

/**
 * DRAW_BASE makes the points the room's contour, DRAW_ADD and DRAW_CUT add them as a part. An
 * invalid contour stays in the draft with the reason in the message.
 */
internal fun finishCustomContour(
    draftPoints: SnapshotStateList<MmPoint>,
    messageState: MutableState<String?>,
    toolState: MutableState<EditorTool>,
    documentState: MutableState<RoomDocument>,
    undo: SnapshotStateList<RoomDocument>,
    redo: SnapshotStateList<RoomDocument>,
    nextIdState: MutableLongState,
) {
    val points = draftPoints.toList()
    polygonValidation(points)?.let {
        messageState.value = it
        return
    }
    val document = documentState.value
    undo += document
    redo.clear()
    documentState.value = when (toolState.value) {
        EditorTool.DRAW_ADD, EditorTool.DRAW_CUT -> {
            val id = nextIdState.longValue
            nextIdState.longValue = id + 1
            val operation = if (toolState.value == EditorTool.DRAW_CUT) BooleanOperation.CUT else BooleanOperation.ADD
            document.copy(parts = document.parts + RoomPart.Polygon(id, points, operation))
        }
        else -> document.copy(base = points)
    }
    draftPoints.clear()
    toolState.value = EditorTool.EDIT
    messageState.value = null
}

internal fun cancelTransient(
    draftPoints: SnapshotStateList<MmPoint>,
    placementState: MutableState<PlacementDraft?>,
    selectionState: MutableState<Selection?>,
    toolState: MutableState<EditorTool>,
    messageState: MutableState<String?>,
) {
    draftPoints.clear()
    placementState.value = null
    selectionState.value = null
    toolState.value = EditorTool.EDIT
    messageState.value = null
}

/**
 * Looks at the dividers bounding the selected zone (divider i lies between zones i and i + 1), or
 * at all of them when no zone is selected. The nearest end handle within handleThresholdPx wins,
 * else the nearest body within bodyThresholdPx; the ends are those visible inside the room.
 */
internal fun findDividerHit(
    room: Geometry,
    dividers: List<DesignDivider>,
    transform: ViewTransform,
    point: Offset,
    zoneIndex: Int,
    handleThresholdPx: Float,
    bodyThresholdPx: Float,
): DividerHit? {
    val handles = mutableListOf<Pair<Float, DividerHit>>()
    val bodies = mutableListOf<Pair<Float, DividerHit>>()
    dividers.indices.filter { zoneIndex !in 0..dividers.size || it == zoneIndex - 1 || it == zoneIndex }.forEach { index ->
        val (start, end) = dividerVisibleEndpoints(room, dividers[index])
        handles += (transform.toScreen(start) - point).getDistance() to DividerHit(index, DividerDragHandle.START)
        handles += (transform.toScreen(end) - point).getDistance() to DividerHit(index, DividerDragHandle.END)
        val bodyPx = (distanceToSegment(transform.toMetric(point), start, end) * transform.scale).toFloat()
        bodies += bodyPx to DividerHit(index, DividerDragHandle.MOVE)
    }
    return handles.filter { it.first <= handleThresholdPx }.minByOrNull { it.first }?.second
        ?: bodies.filter { it.first <= bodyThresholdPx }.minByOrNull { it.first }?.second
}

/**
 * Moves an end handle, or the whole divider, by a screen delta. A change that would make dividers
 * cross inside the room is refused and null comes back.
 */
internal fun editDivider(
    room: Geometry,
    dividers: List<DesignDivider>,
    index: Int,
    handle: DividerDragHandle,
    deltaMm: MmPoint,
): List<DesignDivider>? {
    val divider = dividers.getOrNull(index) ?: return null
    fun MmPoint.moved() = MmPoint(x + deltaMm.x, y + deltaMm.y)
    val edited = when (handle) {
        DividerDragHandle.START -> divider.copy(start = divider.start.moved())
        DividerDragHandle.END -> divider.copy(end = divider.end.moved())
        DividerDragHandle.MOVE -> divider.copy(start = divider.start.moved(), end = divider.end.moved())
    }
    if (hypot(edited.end.x - edited.start.x, edited.end.y - edited.start.y) < 50.0) return null
    val result = dividers.toMutableList().also { it[index] = edited }
    return result.takeUnless { designDividersCrossInsideRoom(room, it) }
}

/**
 * The room while [selection] is dragged by [offsetMm] from where the drag began ([origin]), and
 * the vertex the magnet caught, if any. A vertex within thresholdMm of another vertex lands on it;
 * a wall moves across itself, and lands with the nearer caught end on its vertex. A circle moves
 * its centre.
 */
internal fun dragSelection(
    origin: RoomDocument,
    selection: Selection,
    offsetMm: MmPoint,
    thresholdMm: Double,
): Pair<RoomDocument, MmPoint?> {
    fun MmPoint.plus(delta: MmPoint) = clampPoint(MmPoint(x + delta.x, y + delta.y))
    if (selection is Selection.Circle) {
        return origin.copy(parts = origin.parts.map { part ->
            if (part is RoomPart.Circle && part.id == selection.value.id) {
                part.copy(center = part.center.plus(offsetMm).snapToMillimetre())
            } else part
        }) to null
    }
    val value = (selection as Selection.Polygon).value
    val owner = value.ownerId
    val points = polygonFor(origin, owner) ?: return origin to null
    value.vertexIndex?.let { index ->
        val start = points.getOrNull(index) ?: return origin to null
        val (point, target) = magnetToVertex(start.plus(offsetMm), otherVertices(origin, owner, index), thresholdMm)
        return movePolygonVertex(origin, owner, index, point) to target
    }
    val wallIndex = value.wallIndex?.takeIf { it in points.indices } ?: return origin to null
    val ends = listOf(points[wallIndex], points[(wallIndex + 1) % points.size])
    val length = hypot(ends[1].x - ends[0].x, ends[1].y - ends[0].y).coerceAtLeast(0.001)
    val normalX = -(ends[1].y - ends[0].y) / length
    val normalY = (ends[1].x - ends[0].x) / length
    val across = offsetMm.x * normalX + offsetMm.y * normalY
    val moved = MmPoint(normalX * across, normalY * across)
    val candidates = otherVerticesForWall(origin, owner, wallIndex)
    val snap = ends.mapNotNull { end ->
        val position = end.plus(moved)
        magnetToVertex(position, candidates, thresholdMm).second?.let { target ->
            Triple(hypot(target.x - position.x, target.y - position.y), MmPoint(target.x - end.x, target.y - end.y), target)
        }
    }.minByOrNull { it.first }
    val delta = snap?.second ?: moved
    return movePolygonWall(origin, owner, wallIndex, delta.x, delta.y) to snap?.third
}
