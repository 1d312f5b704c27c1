/*
 * Models a room in millimetre coordinates, with the smaller y as the top edge. A base polygon plus
 * an ordered list of added or cut parts is turned into a JTS geometry by geometry(), and area,
 * bounds, clearance guides and every document-based zone function start from that geometry. The
 * point-list editors (walls, corners, midpoints, snapping, scaling) return changed copies and
 * round the points they create to whole millimetres, so their output can go straight back into a
 * RoomDocument and through geometry() again. Design zones come from several schemes: natural added
 * parts, straight cuts through reflex corners, recursive splitting, editable rectangles and
 * ordered dividers. New shapes such as rectangles, half-planes and circle buffers are built with
 * one shared fixed-precision factory.
 */
package ru.quarivel.geometryeditor

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.round
import kotlin.math.sin
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.PrecisionModel
import org.locationtech.jts.operation.valid.IsValidOp

/**
 * The factory uses a fixed precision model with scale 1.0, a whole-millimetre grid, which matches
 * the rounding that roundToMm applies to input points.
 */
private val geometryFactory = GeometryFactory(PrecisionModel(1.0))

/**
 * Starting outlines in millimetres, listed corner by corner around the ring. The rectangle is
 * 4,000 × 3,000 (12 m²). The L shape is a 5,000 × 4,000 block missing a 2,000 × 2,000 corner (16
 * m²). The U shape is a 6,000 × 5,000 block with a 2,000 × 3,000 notch (24 m²).
 */
fun templateDocument(template: RoomTemplate): RoomDocument {
    val points = when (template) {
        RoomTemplate.RECTANGLE -> listOf(
            MmPoint(4_000.0, 3_500.0),
            MmPoint(8_000.0, 3_500.0),
            MmPoint(8_000.0, 6_500.0),
            MmPoint(4_000.0, 6_500.0),
        )
        RoomTemplate.L_SHAPE -> listOf(
            MmPoint(3_500.0, 3_000.0),
            MmPoint(8_500.0, 3_000.0),
            MmPoint(8_500.0, 5_000.0),
            MmPoint(6_500.0, 5_000.0),
            MmPoint(6_500.0, 7_000.0),
            MmPoint(3_500.0, 7_000.0),
        )
        RoomTemplate.U_SHAPE -> listOf(
            MmPoint(3_000.0, 7_500.0),
            MmPoint(3_000.0, 2_500.0),
            MmPoint(5_000.0, 2_500.0),
            MmPoint(5_000.0, 5_500.0),
            MmPoint(7_000.0, 5_500.0),
            MmPoint(7_000.0, 2_500.0),
            MmPoint(9_000.0, 2_500.0),
            MmPoint(9_000.0, 7_500.0),
        )
        // CUSTOM starts with no corners, so geometry() returns null and areaM2() reports 0 until
        // at least three points exist.
        RoomTemplate.CUSTOM -> emptyList()
    }
    return RoomDocument(points)
}

/**
 * Builds the room by folding the parts over the base polygon in list order, so order matters: an
 * ADD after a CUT can refill the cut area, while a CUT after an ADD removes from it. The result
 * may be a MultiPolygon, or empty when cuts remove everything.
 */
fun RoomDocument.geometry(): Geometry? {
    // Returns null below three corners and when the base ring cannot be built; an invalid base is
    // repaired by polygonGeometry before any part is applied.
    if (base.size < 3) return null
    var current = polygonGeometry(base) ?: return null
    // A circle part becomes a buffer around its centre with 48 segments per quarter circle, a
    // polygon whose corners lie on the circle. A polygon part that cannot be built is skipped
    // rather than failing the whole room.
    parts.forEach { part ->
        val partGeometry = when (part) {
            is RoomPart.Polygon -> polygonGeometry(part.points)
            is RoomPart.Circle -> geometryFactory
                .createPoint(Coordinate(part.center.x, part.center.y))
                .buffer(part.radiusMm, 48)
        } ?: return@forEach
        // Overlay operations can throw on awkward geometry; the first attempt uses both shapes as
        // they are.
        current = runCatching {
            when (part.operation) {
                BooleanOperation.ADD -> current.union(partGeometry)
                BooleanOperation.CUT -> current.difference(partGeometry)
            }
        }.getOrElse {
            // The retry runs buffer(0.0) on both operands first, the usual JTS way to rebuild
            // invalid or self-touching shapes. If this retry throws as well, the exception leaves
            // geometry().
            val left = current.buffer(0.0)
            when (part.operation) {
                BooleanOperation.ADD -> left.union(partGeometry.buffer(0.0))
                BooleanOperation.CUT -> left.difference(partGeometry.buffer(0.0))
            }
        }
    }
    return current
}

/**
 * JTS area is in mm², so dividing by 1,000,000 gives m². The rectangle template gives 12,000,000 /
 * 1,000,000 = 12. A room with no geometry counts as 0.
 */
fun RoomDocument.areaM2(): Double = (geometry()?.area ?: 0.0) / 1_000_000.0

/**
 * Measures how far a draft rectangle is from the walls by casting axis lines through the draft
 * centre. Walls crossing the horizontal line through center.y give x positions, and walls crossing
 * the vertical line through center.x give y positions. For each side it picks the nearest wall at
 * or beyond the draft edge and returns a guide from that edge to the wall; a side with no wall
 * gets no guide. Example: in a room spanning x 4,000..8,000, a draft from x 5,000 to 6,000 gets a
 * LEFT guide from 5,000 to 4,000 and a RIGHT guide from 6,000 to 8,000.
 */
fun placementClearanceGuides(room: Geometry, draft: MmBounds): List<ClearanceGuide> {
    if (room.isEmpty) return emptyList()
    val boundary = room.boundary
    val horizontalWallXs = mutableListOf<Double>()
    val verticalWallYs = mutableListOf<Double>()
    val center = draft.center
    // A polygon's boundary includes its hole rings, so walls of holes can also end a guide.
    for (geometryIndex in 0 until boundary.numGeometries) {
        val coordinates = boundary.getGeometryN(geometryIndex).coordinates
        // Consecutive ring coordinates form the wall segments. Rings are closed, so the last pair
        // ends at the first corner.
        coordinates.asList().zipWithNext().forEach { (start, end) ->
            val deltaY = end.y - start.y
            // A non-horizontal segment whose y range contains center.y crosses the horizontal line
            // once; its x is found by linear interpolation.
            if (!(abs(deltaY) > 0.0001 && center.y >= minOf(start.y, end.y) && center.y <= maxOf(start.y, end.y))) {
                // A horizontal segment lying within 1 mm of the line overlaps it, so both of its
                // ends are recorded instead of a single crossing.
                if (abs(deltaY) <= 0.0001 && abs(center.y - start.y) <= 1.0) {
                    horizontalWallXs += start.x
                    horizontalWallXs += end.x
                }
            } else {
                // Example: the segment from (4,000, 3,500) to (4,000, 6,500) with center.y 5,000
                // gives factor 0.5 and x 4,000.
                val factor = (center.y - start.y) / deltaY
                if (factor in 0.0..1.0) {
                    horizontalWallXs += start.x + (end.x - start.x) * factor
                }
            }
            val deltaX = end.x - start.x
            // This is the same test with the axes swapped: segments crossing the vertical line
            // through center.x give y positions.
            if (!(abs(deltaX) > 0.0001 && center.x >= minOf(start.x, end.x) && center.x <= maxOf(start.x, end.x))) {
                if (abs(deltaX) <= 0.0001 && abs(center.x - start.x) <= 1.0) {
                    verticalWallYs += start.y
                    verticalWallYs += end.y
                }
            } else {
                val factor = (center.x - start.x) / deltaX
                if (factor in 0.0..1.0) {
                    verticalWallYs += start.y + (end.y - start.y) * factor
                }
            }
        }
    }
    // The envelope is the fallback when a side finds no crossing, but only if it still lies beyond
    // the draft edge; otherwise that side gets no guide.
    val envelope = room.envelopeInternal
    // Crossings up to 1 mm inside the draft edge still count, so a draft placed flush against a
    // wall gets a zero-length guide to that wall.
    val left = horizontalWallXs.filter { it <= draft.left + 1.0 }.maxOrNull()
        ?: envelope.minX.takeIf { it <= draft.left }
    val right = horizontalWallXs.filter { it >= draft.right - 1.0 }.minOrNull()
        ?: envelope.maxX.takeIf { it >= draft.right }
    // Top and bottom follow the same rule with y, top being the smaller y. Top takes the largest
    // wall y not above draft.top + 1, and bottom takes the smallest wall y not below draft.bottom
    // − 1.
    val top = verticalWallYs.filter { it <= draft.top + 1.0 }.maxOrNull()
        ?: envelope.minY.takeIf { it <= draft.top }
    val bottom = verticalWallYs.filter { it >= draft.bottom - 1.0 }.minOrNull()
        ?: envelope.maxY.takeIf { it >= draft.bottom }
    // Guides are added in LEFT, RIGHT, TOP, BOTTOM order, each starting on the draft edge at the
    // centre line.
    return buildList {
        left?.let { add(ClearanceGuide(ClearanceSide.LEFT, MmPoint(draft.left, center.y), MmPoint(it, center.y))) }
        right?.let { add(ClearanceGuide(ClearanceSide.RIGHT, MmPoint(draft.right, center.y), MmPoint(it, center.y))) }
        top?.let { add(ClearanceGuide(ClearanceSide.TOP, MmPoint(center.x, draft.top), MmPoint(center.x, it))) }
        bottom?.let { add(ClearanceGuide(ClearanceSide.BOTTOM, MmPoint(center.x, draft.bottom), MmPoint(center.x, it))) }
    }
}

/**
 * Returns a user-facing Russian message for the first problem found, or null when the outline can
 * be used. The problems are checked in order: too few corners, a ring JTS cannot build, any error
 * reported by IsValidOp, then an enclosed area below 10,000 mm² (a 100 × 100 mm square). Points
 * are rounded to millimetres first, so every check applies to the rounded outline.
 */
fun polygonValidation(points: List<MmPoint>): String? {
    if (points.size < 3) return "Нужно минимум три угла"
    val polygon = rawPolygon(points) ?: return "Не удалось построить контур"
    val validationProblem = IsValidOp(polygon).validationError
    // Every kind of IsValidOp error, not only a self-intersection, produces the same
    // self-intersection message.
    if (validationProblem?.message != null) {
        return "Контур пересекает сам себя. Передвиньте проблемный угол"
    }
    if (polygon.area < 10_000.0) {
        return "Контур получился слишком маленьким"
    }
    return null
}

/**
 * An invalid ring is repaired with buffer(0.0). The result can then be a MultiPolygon, lose part
 * of its area, or be empty.
 */
private fun polygonGeometry(points: List<MmPoint>): Geometry? = rawPolygon(points)?.let {
    if (it.isValid) it else it.buffer(0.0)
}

/**
 * Rounds each point to whole millimetres and repeats the first point at the end, because JTS rings
 * must be closed. Input that JTS rejects, such as fewer than three points, gives null instead of
 * throwing.
 */
private fun rawPolygon(points: List<MmPoint>): org.locationtech.jts.geom.Polygon? = runCatching {
    val coordinates = Array(points.size + 1) { index ->
        val point = points[if (index == points.size) 0 else index]
        Coordinate(point.x.roundToMm(), point.y.roundToMm())
    }
    geometryFactory.createPolygon(coordinates)
}.getOrNull()

/**
 * Prefers the envelope of the combined geometry, which includes added and cut parts. When that
 * geometry is null or empty it falls back to the raw base points, so an outline with only one or
 * two corners still has bounds. The result is null only when the base is empty.
 */
fun RoomDocument.bounds(): MmBounds? {
    return geometry()?.takeUnless { it.isEmpty }?.envelopeInternal?.let {
        MmBounds(it.minX, it.minY, it.maxX, it.maxY)
    } ?: base.takeIf { it.isNotEmpty() }?.bounds()
}

/**
 * Axis-aligned box of the points, with top the smallest y and bottom the largest; null for an
 * empty list.
 */
fun List<MmPoint>.bounds(): MmBounds? {
    if (isEmpty()) return null
    return MmBounds(
        left = minOf { it.x },
        top = minOf { it.y },
        right = maxOf { it.x },
        bottom = maxOf { it.y },
    )
}

/**
 * Wall i runs from point i to point i + 1, and the last wall closes the ring back to point 0. On
 * the rectangle template, wall 0 is 4,000 mm and wall 3 is 3,000 mm. An out-of-range index gives
 * 0.
 */
fun wallLength(points: List<MmPoint>, index: Int): Double {
    if (points.size < 2 || index !in points.indices) return 0.0
    val start = points[index]
    val end = points[(index + 1) % points.size]
    return hypot(end.x - start.x, end.y - start.y)
}

/**
 * Gives the interior angle at a corner in degrees, above 180 for reflex corners. It takes the
 * unsigned angle between the two walls from acos. It then decides which side is inside by
 * comparing the turn direction (cross product) with the ring orientation (signed area), so
 * clockwise and counter-clockwise rings give the same answer.
 */
fun interiorAngleDegrees(points: List<MmPoint>, index: Int): Double {
    if (points.size < 3 || index !in points.indices) return 0.0
    val current = points[index]
    val previous = points[(index - 1 + points.size) % points.size]
    val next = points[(index + 1) % points.size]
    val previousX = previous.x - current.x
    val previousY = previous.y - current.y
    val nextX = next.x - current.x
    val nextY = next.y - current.y
    val previousLength = hypot(previousX, previousY)
    val nextLength = hypot(nextX, nextY)
    // A zero-length neighbouring wall has no direction, so 0 is returned.
    if (previousLength < 0.001 || nextLength < 0.001) return 0.0
    val simpleAngle = Math.toDegrees(
        acos(((previousX * nextX + previousY * nextY) / (previousLength * nextLength)).coerceIn(-1.0, 1.0)),
    )
    val cross = previousX * nextY - previousY * nextX
    // This accumulates twice the signed area by the shoelace formula; only its sign, the ring
    // orientation, is used.
    var signedArea = 0.0
    points.indices.forEach { vertexIndex ->
        val a = points[vertexIndex]
        val b = points[(vertexIndex + 1) % points.size]
        signedArea += a.x * b.y - b.x * a.y
    }
    // Example, rectangle template at corner 0: the previous edge is (0, 3,000) and the next edge
    // is (4,000, 0). The cross product is −12,000,000 and the signed area is +12,000,000. Their
    // product is negative, so 90° is returned. A straight-through corner has cross 0 and gives
    // 180.
    return if (cross * (signedArea / 2.0) < 0.0) simpleAngle else 360.0 - simpleAngle
}

/**
 * Turns one neighbour of a corner around the corner, keeping that wall's length, until the two
 * walls are targetDegrees apart. movePrevious picks which neighbour moves; the other stays fixed.
 * The list comes back unchanged for targets outside 1..359, fewer than three points, a bad index
 * or a zero-length wall.
 */
fun resizeCornerAngle(
    points: List<MmPoint>,
    index: Int,
    targetDegrees: Double,
    movePrevious: Boolean,
): List<MmPoint> {
    if (points.size < 3 || index !in points.indices || targetDegrees !in 1.0..359.0) return points
    val vertex = points[index]
    val previousIndex = (index - 1 + points.size) % points.size
    val nextIndex = (index + 1) % points.size
    val movingIndex = if (movePrevious) previousIndex else nextIndex
    val fixedIndex = if (movePrevious) nextIndex else previousIndex
    val movingPoint = points[movingIndex]
    val fixedPoint = points[fixedIndex]
    val movingLength = hypot(movingPoint.x - vertex.x, movingPoint.y - vertex.y)
    if (movingLength < 0.001 || hypot(fixedPoint.x - vertex.x, fixedPoint.y - vertex.y) < 0.001) {
        return points
    }
    val fixedAngle = atan2(fixedPoint.y - vertex.y, fixedPoint.x - vertex.x)
    val currentMovingAngle = atan2(movingPoint.y - vertex.y, movingPoint.x - vertex.x)
    // The unsigned angle between two rays cannot exceed 180°, so targets t and 360 − t give the
    // same separation. Which interior angle results depends on which side of the fixed wall the
    // moving point ends up.
    val separation = Math.toRadians(minOf(targetDegrees, 360.0 - targetDegrees))
    // At a given separation, the moving wall can sit on either side of the fixed one.
    val candidateAngles = listOf(fixedAngle + separation, fixedAngle - separation)
    // Choosing the candidate nearest the current direction keeps the moving point on its present
    // side and moves it the least. Example: a fixed wall at 0°, a moving wall at 80° and a target
    // of 90° give candidates +90° and −90°; +90° is 10° away, so it wins.
    val targetAngle = candidateAngles.minByOrNull { angularDistance(it, currentMovingAngle) } ?: return points
    val newMovingPoint = MmPoint(
        vertex.x + cos(targetAngle) * movingLength,
        vertex.y + sin(targetAngle) * movingLength,
    ).snapToMillimetre()
    return points.toMutableList().also { it[movingIndex] = newMovingPoint }
}

/**
 * Gives the smallest angle between two directions in radians, from 0 to π. For 350° and 10° the
 * raw difference is 340°, which is folded to 20°.
 */
private fun angularDistance(first: Double, second: Double): Double {
    val fullTurn = PI * 2.0
    var difference = abs(first - second) % fullTurn
    if (difference > PI) difference = fullTurn - difference
    return difference
}

/**
 * Sets wall index to targetMm along its current direction by moving its end point, or its start
 * point when moveStart is set. The neighbouring wall that shares the moved point changes with it.
 * Example: start (0, 0) and end (3,000, 4,000) give length 5,000, and a target of 2,500 moves the
 * end to (1,500, 2,000). Targets under 50 mm and zero-length walls leave the list unchanged.
 */
fun resizeWall(
    points: List<MmPoint>,
    index: Int,
    targetMm: Double,
    moveStart: Boolean = false,
): List<MmPoint> {
    if (points.size < 3 || index !in points.indices || targetMm < 50.0) return points
    val start = points[index]
    val endIndex = (index + 1) % points.size
    val end = points[endIndex]
    val currentLength = hypot(end.x - start.x, end.y - start.y)
    if (currentLength < 0.001) return points
    val deltaX = end.x - start.x
    val deltaY = end.y - start.y
    return points.toMutableList().also {
        if (moveStart) {
            it[index] = MmPoint(
                end.x - deltaX / currentLength * targetMm,
                end.y - deltaY / currentLength * targetMm,
            ).snapToMillimetre()
        } else {
            it[endIndex] = MmPoint(
                start.x + deltaX / currentLength * targetMm,
                start.y + deltaY / currentLength * targetMm,
            ).snapToMillimetre()
        }
    }
}

/**
 * Splits a wall in two by inserting its rounded midpoint after wallIndex. For the closing wall
 * that position is points.size, so the point is appended, which still places it between the last
 * and first corners in ring order. Every later index shifts up by one.
 */
fun insertWallMidpoint(points: List<MmPoint>, wallIndex: Int): List<MmPoint> {
    if (points.size < 2 || wallIndex !in points.indices) return points
    val start = points[wallIndex]
    val end = points[(wallIndex + 1) % points.size]
    return points.toMutableList().apply {
        add(wallIndex + 1, MmPoint((start.x + end.x) / 2.0, (start.y + end.y) / 2.0).snapToMillimetre())
    }
}

/**
 * Snaps a point being drawn in three stages, each able to override the one before. It snaps to the
 * grid first, then magnets to any existing corner within 180 mm, then copies previous.x or
 * previous.y when within 180 mm on that axis. Example with previous (1,000, 1,000): input (1,130,
 * 2,460) snaps to (1,100, 2,500) on a 100 mm grid, and the 100 mm x difference locks x, giving
 * (1,000, 2,500), a straight vertical wall.
 */
fun snapDrawingPoint(
    point: MmPoint,
    previous: MmPoint?,
    existing: List<MmPoint>,
    gridMm: Double = 100.0,
): MmPoint {
    var result = point.snapToGrid(gridMm)
    val magnetTarget = existing.minByOrNull { hypot(it.x - result.x, it.y - result.y) }
    // The magnet distance is measured from the grid-snapped point, not from the raw input.
    if (magnetTarget != null && hypot(magnetTarget.x - result.x, magnetTarget.y - result.y) <= 180.0) {
        result = magnetTarget
    }
    // Axis locking runs after the magnet, so it can pull the point off a magnet target.
    if (previous != null) {
        val horizontalDifference = abs(result.x - previous.x)
        val verticalDifference = abs(result.y - previous.y)
        if (horizontalDifference <= 180.0) result = result.copy(x = previous.x)
        if (verticalDifference <= 180.0) result = result.copy(y = previous.y)
    }
    return result.snapToMillimetre()
}

/**
 * Moves one corner of the base outline (ownerId null) or of the polygon part with that id, rounded
 * to millimetres. Unknown ids, circle parts and out-of-range indexes leave the content unchanged.
 * Unlike movePolygonWall, this applies no clamping.
 */
fun movePolygonVertex(
    document: RoomDocument,
    ownerId: Long?,
    index: Int,
    point: MmPoint,
): RoomDocument {
    if (ownerId == null) {
        if (index !in document.base.indices) return document
        return document.copy(base = document.base.toMutableList().apply { this[index] = point.snapToMillimetre() })
    }
    return document.copy(parts = document.parts.map { part ->
        if (part.id != ownerId || part !is RoomPart.Polygon || index !in part.points.indices) part
        else part.copy(points = part.points.toMutableList().also { it[index] = point.snapToMillimetre() })
    })
}

/**
 * Shifts both ends of wall wallIndex by the same delta, so the wall moves parallel to itself and
 * its two neighbouring walls stretch. The delta is added to the points as stored in document, and
 * each moved point is clamped to ±500,000 mm and rounded.
 */
fun movePolygonWall(
    document: RoomDocument,
    ownerId: Long?,
    wallIndex: Int,
    deltaX: Double,
    deltaY: Double,
): RoomDocument {
    val points = polygonFor(document, ownerId) ?: return document
    // Fewer than three points or an index outside the ring leaves the document unchanged. So do
    // unknown owners and circle parts, through polygonFor.
    if (wallIndex !in points.indices || points.size < 3) return document
    val secondIndex = (wallIndex + 1) % points.size
    val movedPoints = points.mapIndexed { pointIndex, point ->
        if (pointIndex == wallIndex || pointIndex == secondIndex) {
            clampPoint(MmPoint(point.x + deltaX, point.y + deltaY)).snapToMillimetre()
        } else point
    }
    return replacePolygon(document, ownerId, movedPoints)
}

/**
 * Collects the corners a dragged vertex may magnet to: every polygon corner in the document
 * except, in the polygon being edited, the dragged one and its two ring neighbours. This keeps the
 * vertex from snapping onto the far ends of its own two walls. Circle centres are not included.
 */
fun otherVertices(
    document: RoomDocument,
    ownerId: Long?,
    vertexIndex: Int,
): List<MmPoint> = buildList {
    fun isCurrentOrNeighbour(index: Int, count: Int): Boolean =
        index == vertexIndex || index == (vertexIndex - 1 + count) % count || index == (vertexIndex + 1) % count

    // With ownerId set, the base is a different polygon, so all of its corners are candidates.
    document.base.forEachIndexed { index, point ->
        if (ownerId != null || !isCurrentOrNeighbour(index, document.base.size)) add(point)
    }
    document.parts.forEach { part ->
        if (part !is RoomPart.Polygon) return@forEach
        part.points.forEachIndexed { index, point ->
            if (ownerId == null || part.id != ownerId || !isCurrentOrNeighbour(index, part.points.size)) add(point)
        }
    }
}

/**
 * Works like otherVertices for a dragged wall: only the wall's two end points are left out of the
 * polygon being edited.
 */
fun otherVerticesForWall(
    document: RoomDocument,
    ownerId: Long?,
    wallIndex: Int,
): List<MmPoint> = buildList {
    document.base.forEachIndexed { index, point ->
        if (ownerId != null || index.offWall(wallIndex, document.base.size)) add(point)
    }
    document.parts.forEach { part ->
        if (part !is RoomPart.Polygon) return@forEach
        part.points.forEachIndexed { index, point ->
            if (ownerId == null || part.id != ownerId || index.offWall(wallIndex, part.points.size)) add(point)
        }
    }
}

/**
 * True when the index is neither end of wall wallIndex; for the closing wall the second end wraps
 * to 0.
 */
private fun Int.offWall(wallIndex: Int, count: Int): Boolean =
    this != wallIndex && this != (wallIndex + 1) % count

/**
 * Returns the position to use and the vertex it snapped to. Within thresholdMm the candidate is
 * returned exactly; otherwise the point is only rounded to millimetres and the second value is
 * null.
 */
fun magnetToVertex(
    point: MmPoint,
    candidates: List<MmPoint>,
    thresholdMm: Double,
): Pair<MmPoint, MmPoint?> {
    val target = candidates
        .minByOrNull { hypot(it.x - point.x, it.y - point.y) }
        ?.takeIf { hypot(it.x - point.x, it.y - point.y) <= thresholdMm }
    return Pair(target ?: point.snapToMillimetre(), target)
}

/**
 * Writes a new point list for the base (ownerId null) or for the polygon part with that id. Circle
 * parts and unknown ids are left as they are.
 */
fun replacePolygon(
    document: RoomDocument,
    ownerId: Long?,
    points: List<MmPoint>,
): RoomDocument {
    if (ownerId == null) return document.copy(base = points)
    return document.copy(parts = document.parts.map { part ->
        if (part is RoomPart.Polygon && part.id == ownerId) part.copy(points = points) else part
    })
}

/**
 * A null ownerId always yields the base. The result is null when the id names a circle part or no
 * part at all.
 */
fun polygonFor(document: RoomDocument, ownerId: Long?): List<MmPoint>? {
    if (ownerId == null) return document.base
    return (document.parts.firstOrNull { it.id == ownerId } as? RoomPart.Polygon)?.points
}

/**
 * Unlike otherVertices, this includes circle centres.
 */
fun RoomDocument.allVertices(): List<MmPoint> = base + parts.flatMap { part ->
    when (part) {
        is RoomPart.Polygon -> part.points
        is RoomPart.Circle -> listOf(part.center)
    }
}

/**
 * kotlin.math.round sends halves to the even integer, so on a 100 mm step both 150 and 250 become
 * 200.
 */
fun MmPoint.snapToGrid(step: Double) = MmPoint(
    x = round(x / step) * step,
    y = round(y / step) * step,
)

fun MmPoint.snapToMillimetre() = MmPoint(x.roundToMm(), y.roundToMm())

/**
 * Halves go to the even millimetre, so 0.5 becomes 0 and 1.5 becomes 2.
 */
private fun Double.roundToMm() = round(this)

/**
 * Formats millimetres as metres for display, with a decimal comma and up to two decimals.
 */
fun formatMetres(mm: Double): String {
    val metres = mm / 1_000.0
    // A value within half a millimetre of a whole metre prints as an integer; for example, 3,000.3
    // mm gives "3".
    if (abs(metres - round(metres)) < 0.0005) {
        return round(metres).toInt().toString()
    }
    // The value is formatted with two decimals, then trailing zeros and a bare comma are trimmed.
    // 2,500 mm gives "2,50" and then "2,5". 2,004 mm gives "2,00" and then "2".
    return String.format(Locale.forLanguageTag("ru-RU"), "%.2f", metres)
        .trimEnd('0')
        .trimEnd(',')
}

/**
 * Projects the point onto the line through a and b and clamps the result to the segment. Example:
 * a (0, 0), b (1,000, 0) and point (1,500, 300) give factor 1.5, clamped to 1, so b is returned. A
 * segment shorter than about 0.01 mm returns a.
 */
fun nearestPointOnSegment(point: MmPoint, a: MmPoint, b: MmPoint): MmPoint {
    val deltaX = b.x - a.x
    val deltaY = b.y - a.y
    val lengthSquared = deltaX * deltaX + deltaY * deltaY
    if (lengthSquared <= 0.0001) return a
    val factor = (((point.x - a.x) * deltaX + (point.y - a.y) * deltaY) / lengthSquared)
        .coerceIn(0.0, 1.0)
    return MmPoint(a.x + factor * deltaX, a.y + factor * deltaY)
}

fun distanceToSegment(point: MmPoint, a: MmPoint, b: MmPoint): Double {
    val nearest = nearestPointOnSegment(point, a, b)
    return hypot(point.x - nearest.x, point.y - nearest.y)
}

/**
 * Keeps both coordinates within ±500,000 mm, that is ±500 m.
 */
fun clampPoint(point: MmPoint) = MmPoint(
    x = point.x.coerceIn(-500_000.0, 500_000.0),
    y = point.y.coerceIn(-500_000.0, 500_000.0),
)

/**
 * Returns the corners of a width × height box around center in the order top-left, top-right,
 * bottom-right, bottom-left, top being the smaller y. Each side is at least 50 mm. Example: centre
 * (5,000, 5,000) and 1,000 × 600 give corners from (4,500, 4,700) to (5,500, 5,300).
 */
fun placementRectangle(center: MmPoint, widthMm: Double, heightMm: Double): List<MmPoint> {
    val safeWidth = widthMm.coerceAtLeast(50.0)
    val safeHeight = heightMm.coerceAtLeast(50.0)
    return listOf(
        MmPoint(center.x - safeWidth / 2, center.y - safeHeight / 2),
        MmPoint(center.x + safeWidth / 2, center.y - safeHeight / 2),
        MmPoint(center.x + safeWidth / 2, center.y + safeHeight / 2),
        MmPoint(center.x - safeWidth / 2, center.y + safeHeight / 2),
    ).map { it.snapToMillimetre() }
}

/**
 * Scales every point about the centre of the document bounds and rounds it to millimetres. Circle
 * radii scale too but stay at least 50 mm. Example: bounds of x 4,000..8,000 have centre x 6,000,
 * so factor 1.5 moves x 8,000 to 9,000. Non-finite or non-positive factors, and a document without
 * bounds, come back unchanged.
 */
fun scaleDocument(document: RoomDocument, factor: Double): RoomDocument {
    if (!factor.isFinite() || factor <= 0.0) return document
    val center = document.bounds()?.center ?: return document
    fun scalePoint(point: MmPoint) = MmPoint(
        x = center.x + (point.x - center.x) * factor,
        y = center.y + (point.y - center.y) * factor,
    ).snapToMillimetre()
    return RoomDocument(
        base = document.base.map(::scalePoint),
        parts = document.parts.map { part ->
            when (part) {
                is RoomPart.Polygon -> part.copy(points = part.points.map(::scalePoint))
                is RoomPart.Circle -> part.copy(
                    center = scalePoint(part.center),
                    radiusMm = (part.radiusMm * factor).coerceAtLeast(50.0).roundToMm(),
                )
            }
        },
    )
}

/**
 * Splits the room into up to [requestedCount] zones (1..10): its separate parts are split further,
 * preferring the split with the largest total area, and while there are too many zones the smallest
 * one is merged into the zone with the nearest centroid.
 */
fun splitGeometryIntoZones(room: Geometry, requestedCount: Int): List<Geometry> {
    if (room.isEmpty) return emptyList()
    val count = requestedCount.coerceIn(1, 10)
    if (count == 1) return listOf(room)

    val pieces = mutableListOf<Geometry>()
    // A Polygon reports one geometry and is used as is. Members of a multi-geometry become
    // separate pieces, dropping empty ones and those of 1 mm² or less.
    repeat(room.numGeometries.coerceAtLeast(1)) { index ->
        val geometry = if (room.numGeometries > 1) room.getGeometryN(index) else room
        if (!geometry.isEmpty && geometry.area > 1.0) pieces += geometry
    }
    // If every member was dropped, the whole room is still split.
    if (pieces.isEmpty()) pieces += room

    // The loop stops early when no piece has a usable split, so fewer than count zones can come
    // back.
    while (pieces.size < count) {
        val splitCandidate = pieces
            .mapIndexedNotNull { index, piece ->
                bestZoneSplit(piece)?.let { split -> Triple(index, split.first, split.second) }
            }
            .maxByOrNull { (_, first, second) -> first.area + second.area }
            ?: break
        val (index, first, second) = splitCandidate
        pieces.removeAt(index)
        pieces += first
        pieces += second
    }

    // This is reached only when the room had more separate members than count.
    while (pieces.size > count) {
        val smallestIndex = pieces.indices.minByOrNull { pieces[it].area } ?: break
        val smallest = pieces.removeAt(smallestIndex)
        // Nearness is measured between centroids, so a merged zone may consist of two disjoint
        // pieces.
        val nearestIndex = pieces.indices.minByOrNull { pieces[it].centroid.coordinate.distance(smallest.centroid.coordinate) } ?: break
        pieces[nearestIndex] = pieces[nearestIndex].union(smallest)
    }

    // Sorts zones top-to-bottom, then left-to-right, by centroid.
    return pieces.sortedWith(compareBy({ it.centroid.y }, { it.centroid.x }))
}

/**
 * Splits the room into the main shape and groups of added parts. The count is capped at additions
 * + 1, and a remainder of 10,000 mm² or less is dropped, so the result can be shorter than
 * requestedCount.
 */
fun splitDocumentIntoDesignZones(document: RoomDocument, requestedCount: Int): List<Geometry> {
    val room = document.geometry() ?: return emptyList()
    val addedZones = exclusiveAddedDesignZones(document, room)
    val naturalCapacity = addedZones.size + 1
    val zoneCount = requestedCount.coerceIn(1, naturalCapacity)
    // With no qualifying additions there is nothing to separate, so the whole room is the only
    // zone.
    if (zoneCount == 1 || addedZones.isEmpty()) return listOf(room)

    val addedUnion = addedZones.reduce { acc, geometry -> acc.union(geometry) }
    // If the difference throws, the whole room is used as the remainder and overlaps the side
    // zones.
    val remainingRoom = runCatching { room.difference(addedUnion) }
        .getOrDefault(room)
    val sideZoneCount = minOf(zoneCount - 1, addedZones.size)
    val groupedSideZones = MutableList<Geometry?>(sideZoneCount) { null }
    val groupedAreas = DoubleArray(sideZoneCount)
    // Largest additions first, each into the group with the smallest area so far
    addedZones.sortedByDescending { it.area }.forEach { addedZone ->
        val targetIndex = groupedAreas.indices.minByOrNull(groupedAreas::get) ?: 0
        groupedSideZones[targetIndex] = groupedSideZones[targetIndex]?.union(addedZone) ?: addedZone
        groupedAreas[targetIndex] += addedZone.area
    }
    return buildList {
        // The remainder comes first, followed by the grouped additions.
        if (!remainingRoom.isEmpty && remainingRoom.area > 10_000.0) add(remainingRoom)
        addAll(groupedSideZones.filterNotNull())
    }
}

/**
 * Returns 0 when there is no room geometry. Otherwise it counts one zone per addition that keeps
 * its own area after clipping, plus one for the rest.
 */
fun naturalDesignZoneCapacity(document: RoomDocument): Int {
    val room = document.geometry() ?: return 0
    return exclusiveAddedDesignZones(document, room).size + 1
}

/**
 * Offers ready-made partitions: the whole room first, then the natural-parts split when the
 * document has qualifying additions, then the axis cuts, vertical before horizontal.
 */
fun designPartitionVariants(document: RoomDocument): List<DesignPartitionVariant> {
    val room = document.geometry() ?: return emptyList()
    val wholeRoom = DesignPartitionVariant(
        id = "whole",
        title = "Целиком",
        description = "Одна зона на всё помещение",
        zones = listOf(room),
    )
    val variants = mutableListOf(wholeRoom)
    val naturalZoneCapacity = naturalDesignZoneCapacity(document)
    if (naturalZoneCapacity > 1) {
        val naturalZones = splitDocumentIntoDesignZones(document, naturalZoneCapacity)
        variants += DesignPartitionVariant(
            id = "natural-parts",
            title = "По помещениям",
            description = "Основная форма и каждый добавленный участок отдельно",
            zones = naturalZones,
        )
    }
    // Reflex corners mark where a straight cut can follow a wall. On the L-shape template the only
    // one is (6,500, 5,000).
    val reflexVertices = roomReflexVertices(room)
    val envelope = room.envelopeInternal

    // Cuts through reflex corners, simplest results first, at most three per axis
    fun axisSplits(vertical: Boolean): List<Pair<Double, List<Geometry>>> = reflexVertices
        .map { if (vertical) it.x else it.y }
        .distinct()
        .filter { coordinate ->
            if (vertical) {
                // Cuts within 50 mm of the outer edge are skipped.
                coordinate > envelope.minX + 50.0 && coordinate < envelope.maxX - 50.0
            } else {
                coordinate > envelope.minY + 50.0 && coordinate < envelope.maxY - 50.0
            }
        }
        .mapNotNull { cut -> splitRoomAtAxis(room, cut, vertical)?.let { cut to it } }
        .sortedBy { (_, zones) -> zones.sumOf { it.numPoints } }
        .take(3)

    // Example, L-shape template: x 6,500 splits it into 12 and 4 m², and y 5,000 splits it into 10
    // and 6 m², so each axis gives one variant.
    val verticalSplits = axisSplits(true)
    val horizontalSplits = axisSplits(false)
    // Ids embed the cut coordinate as a Double text, for example "vertical-6500.0". Numbers in
    // titles follow the order returned by axisSplits.
    verticalSplits.forEachIndexed { index, (cut, zones) ->
        variants += DesignPartitionVariant(
            id = "vertical-${cut.roundToMm()}",
            title = if (verticalSplits.size == 1) "Вертикальный разрез" else "Вертикальный ${index + 1}",
            description = "Разделение слева и справа · ${zones.size} ${zoneCountWord(zones.size)}",
            zones = zones,
        )
    }
    horizontalSplits.forEachIndexed { index, (cut, zones) ->
        variants += DesignPartitionVariant(
            id = "horizontal-${cut.roundToMm()}",
            title = if (horizontalSplits.size == 1) "Горизонтальный разрез" else "Горизонтальный ${index + 1}",
            description = "Разделение сверху и снизу · ${zones.size} ${zoneCountWord(zones.size)}",
            zones = zones,
        )
    }
    return variants
}

/**
 * Picks the Russian plural form for a zone count. Counts 1, 21 and 31 take the first form, 2–4 and
 * 22–24 the second, and 5–20, including 11–14, the third.
 */
private fun zoneCountWord(count: Int): String = when {
    count % 10 == 1 && count % 100 != 11 -> "зона"
    count % 10 in 2..4 && count % 100 !in 12..14 -> "зоны"
    else -> "зон"
}

/**
 * Creates count − 1 rectangle controls as equal strips across the longer side of the envelope,
 * with ids 2..count. The first strip gets no control because renderEditableDesignZones returns
 * whatever no control covers as its first zone. Example: envelope x 3,000..9,000 with 3 zones
 * gives 2,000-wide strips and controls at x 5,000..7,000 and 7,000..9,000.
 */
fun initialEditableDesignZones(room: Geometry, requestedCount: Int): List<EditableDesignZone> {
    if (room.isEmpty) return emptyList()
    val zoneCount = requestedCount.coerceIn(1, 10)
    if (zoneCount == 1) return emptyList()
    val envelope = room.envelopeInternal
    // A square envelope gets vertical strips, split along x.
    val vertical = envelope.width >= envelope.height
    return (1 until zoneCount).map { index ->
        if (vertical) {
            val width = envelope.width / zoneCount
            EditableDesignZone(
                id = index + 1,
                bounds = MmBounds(
                    left = envelope.minX + index * width,
                    top = envelope.minY,
                    right = envelope.minX + (index + 1) * width,
                    bottom = envelope.maxY,
                ),
            )
        } else {
            val height = envelope.height / zoneCount
            EditableDesignZone(
                id = index + 1,
                bounds = MmBounds(
                    left = envelope.minX,
                    top = envelope.minY + index * height,
                    right = envelope.maxX,
                    bottom = envelope.minY + (index + 1) * height,
                ),
            )
        }
    }
}

/**
 * Turns rectangle controls into zones. Each rectangle is clipped to the room, keeping only
 * polygonal pieces, and overlaps are resolved so each area belongs to one zone. The result has
 * controls.size + 1 entries: index 0 is the room minus every control, and index i + 1 belongs to
 * controls[i]. A control that fails to clip or lies outside the room yields an empty collection,
 * so the indexes stay aligned.
 */
fun renderEditableDesignZones(
    room: Geometry,
    controls: List<EditableDesignZone>,
): List<Geometry> {
    if (room.isEmpty) return emptyList()
    val clippedControls = controls.map { zone ->
        runCatching {
            rectangleGeometry(zone.bounds.left, zone.bounds.top, zone.bounds.right, zone.bounds.bottom)
                .intersection(room).polygonalPart()
        }.getOrDefault(geometryFactory.createGeometryCollection())
    }
    val exclusiveControls = MutableList<Geometry>(clippedControls.size) { geometryFactory.createGeometryCollection() }
    var occupied: Geometry = geometryFactory.createGeometryCollection()
    // Later controls take precedence over earlier ones where they overlap
    for (index in clippedControls.indices.reversed()) {
        // Example: if controls 0 and 1 share a strip, control 1 is processed first and keeps the
        // strip, and control 0 gets its rectangle minus that strip.
        exclusiveControls[index] = runCatching {
            clippedControls[index].difference(occupied)
        }.getOrDefault(clippedControls[index])
        occupied = runCatching { occupied.union(clippedControls[index]) }.getOrDefault(occupied)
    }
    // If the final difference fails, the whole room is returned as the remainder and overlaps the
    // controls.
    return listOf(runCatching { room.difference(occupied) }.getOrDefault(room)) + exclusiveControls
}

/**
 * Places count − 1 dividers at equal fractions of the envelope, each spanning the full envelope,
 * with ids 1..count − 1. Without preferredAxis, vertical dividers (constant x) are used when the
 * envelope is at least as wide as it is tall. Example: x 3,000..9,000 with 3 zones gives dividers
 * at x 5,000 and 7,000.
 */
fun initialDesignDividers(
    room: Geometry,
    requestedCount: Int,
    preferredAxis: DesignDividerAxis? = null,
): List<DesignDivider> {
    if (room.isEmpty) return emptyList()
    val zoneCount = requestedCount.coerceIn(1, 10)
    if (zoneCount == 1) return emptyList()
    val envelope = room.envelopeInternal
    val axis = preferredAxis
        ?: if (envelope.width >= envelope.height) DesignDividerAxis.VERTICAL else DesignDividerAxis.HORIZONTAL
    // Vertical dividers run from minY to maxY and horizontal ones from minX to maxX, the direction
    // dividerHalfPlane relies on to decide which side comes first.
    return (1 until zoneCount).map { index ->
        if (axis == DesignDividerAxis.VERTICAL) {
            val x = envelope.minX + envelope.width * index / zoneCount
            DesignDivider(index, axis, MmPoint(x, envelope.minY), MmPoint(x, envelope.maxY))
        } else {
            val y = envelope.minY + envelope.height * index / zoneCount
            DesignDivider(index, axis, MmPoint(envelope.minX, y), MmPoint(envelope.maxX, y))
        }
    }
}

/**
 * Peels zones off in divider order. The part of the remaining area on the before side of each
 * divider becomes a zone, and the rest carries on to the next divider; what is left after the last
 * divider is the final zone. The list has dividers.size + 1 entries and follows the visual order
 * only when dividers are sorted along their axis. Example: vertical dividers at x 5,000 then 7,000
 * give zones x < 5,000, 5,000..7,000 and > 7,000.
 */
fun renderDividerDesignZones(
    room: Geometry,
    dividers: List<DesignDivider>,
): List<Geometry> {
    if (room.isEmpty) return emptyList()
    if (dividers.isEmpty()) return listOf(room)
    val result = mutableListOf<Geometry>()
    var remaining: Geometry = room
    dividers.forEach { divider ->
        val beforeHalf = dividerHalfPlane(room, divider, before = true)
        // Half-planes are sized from the whole room, so they always cover the shrinking remainder.
        val afterHalf = dividerHalfPlane(room, divider, before = false)
        // A failed overlay gives an empty zone instead of aborting, keeping one entry per divider.
        result += runCatching {
            remaining.intersection(beforeHalf).polygonalPart()
        }.getOrDefault(geometryFactory.createGeometryCollection())
        remaining = runCatching {
            remaining.intersection(afterHalf).polygonalPart()
        }.getOrDefault(geometryFactory.createGeometryCollection())
    }
    result += remaining
    return result
}

/**
 * Keeps only the polygons of an overlay result, dropping points and lines where shapes merely
 * touch, and rebuilds them with the geometry's own factory. No polygons give an empty collection,
 * one gives a Polygon and several give a MultiPolygon.
 */
private fun Geometry.polygonalPart(): Geometry {
    val polygons = mutableListOf<org.locationtech.jts.geom.Polygon>()
    fun collect(candidate: Geometry) {
        when (candidate) {
            is org.locationtech.jts.geom.Polygon -> polygons += candidate
            else -> {
                for (index in 0 until candidate.numGeometries) {
                    val child = candidate.getGeometryN(index)
                    // A simple non-polygon geometry such as a line returns itself as its only
                    // child; skipping that case prevents endless recursion.
                    if (child !== candidate) collect(child)
                }
            }
        }
    }
    collect(this)
    return factory.buildGeometry(polygons)
}

/**
 * Finds where the divider's line actually crosses the room. The line is extended far past both
 * ends and intersected with the room, and the two intersection coordinates farthest apart along
 * the divider's direction are returned. In a concave room the span between them may leave and
 * re-enter the room. A zero-length divider, a failed overlay or a line that misses the room
 * returns the stored endpoints.
 */
fun dividerVisibleEndpoints(room: Geometry, divider: DesignDivider): Pair<MmPoint, MmPoint> {
    val deltaX = divider.end.x - divider.start.x
    val deltaY = divider.end.y - divider.start.y
    val length = hypot(deltaX, deltaY)
    if (length < 0.001) return divider.start to divider.end
    val envelope = room.envelopeInternal
    // Four times the larger envelope side plus 1 m takes the extended line past the room from any
    // endpoint within the envelope.
    val radius = maxOf(envelope.width, envelope.height) * 4.0 + 1_000.0
    val unitX = deltaX / length
    val unitY = deltaY / length
    val line = geometryFactory.createLineString(arrayOf(
        Coordinate(divider.start.x - unitX * radius, divider.start.y - unitY * radius),
        Coordinate(divider.end.x + unitX * radius, divider.end.y + unitY * radius),
    ))
    val intersection = runCatching { room.intersection(line) }.getOrNull() ?: return divider.start to divider.end
    val coordinates = intersection.coordinates
    // Fewer than two coordinates means the line missed the room or only touched it at a point.
    if (coordinates.size < 2) return divider.start to divider.end
    fun projection(coordinate: Coordinate) =
        (coordinate.x - divider.start.x) * unitX + (coordinate.y - divider.start.y) * unitY
    // Coordinates are ranked by their signed distance along the divider, measured from its start.
    val minimum = coordinates.minByOrNull(::projection) ?: return divider.start to divider.end
    val maximum = coordinates.maxByOrNull(::projection) ?: return divider.start to divider.end
    return MmPoint(minimum.x, minimum.y) to MmPoint(maximum.x, maximum.y)
}

/**
 * Counts pairs of dividers whose visible segments meet inside the room, testing each unordered
 * pair once. Fewer than two dividers give 0.
 */
fun designDividerInteriorCrossingCount(room: Geometry, dividers: List<DesignDivider>): Int {
    if (room.isEmpty || dividers.size < 2) return 0
    val envelope = room.envelopeInternal
    // Example: a 4,000 × 3,000 room gives 3,000 × 0.0001 = 0.3, which is raised to the 1 mm
    // minimum.
    val insetDistance = max(1.0, minOf(envelope.width, envelope.height) * 0.0001)
    // Slightly shrunk room, so crossings exactly on the walls are not counted
    val querySurface = runCatching { room.buffer(-insetDistance) }.getOrNull()?.takeIf { !it.isEmpty } ?: room
    // Segments span where each divider's line crosses the room, not the stored endpoints.
    val segments = dividers.map { divider ->
        val (start, end) = dividerVisibleEndpoints(room, divider)
        geometryFactory.createLineString(arrayOf(Coordinate(start.x, start.y), Coordinate(end.x, end.y)))
    }
    var crossings = 0
    for (first in segments.indices) {
        for (second in first + 1 until segments.size) {
            // A failed intersection returns Int.MAX_VALUE at once, which callers read as crossing.
            val intersection = runCatching { segments[first].intersection(segments[second]) }.getOrNull() ?: return Int.MAX_VALUE
            if (!intersection.isEmpty && intersection.intersects(querySurface)) crossings += 1
        }
    }
    return crossings
}

/**
 * True whenever the count is positive, including the Int.MAX_VALUE returned on overlay failure.
 */
fun designDividersCrossInsideRoom(room: Geometry, dividers: List<DesignDivider>): Boolean =
    designDividerInteriorCrossingCount(room, dividers) > 0

/**
 * Moves a point onto the room outline, hole rings included. It goes to the nearest corner if that
 * corner lies within cornerSnapMm, otherwise to the closest point on any wall segment. With the
 * default of 0, the corner step applies only on an exact hit. An empty room returns the point
 * unchanged.
 */
fun nearestRoomBoundaryPoint(
    room: Geometry,
    point: MmPoint,
    cornerSnapMm: Double = 0.0,
): MmPoint {
    if (room.isEmpty) return point
    val boundary = room.boundary
    val segments = mutableListOf<Pair<Coordinate, Coordinate>>()
    repeat(boundary.numGeometries.coerceAtLeast(1)) { boundaryIndex ->
        val line = if (boundary.numGeometries > 1) boundary.getGeometryN(boundaryIndex) else boundary
        segments += line.coordinates.asList().zipWithNext()
    }
    // Corners are the deduplicated segment ends, so each closing coordinate is counted once.
    val nearestCorner = segments
        .flatMap { (start, end) -> listOf(start, end) }
        .distinctBy { it.x to it.y }
        .minByOrNull { hypot(point.x - it.x, point.y - it.y) }
    if (nearestCorner != null && hypot(point.x - nearestCorner.x, point.y - nearestCorner.y) <= cornerSnapMm) {
        return MmPoint(nearestCorner.x, nearestCorner.y)
    }
    var bestPoint = point
    var bestDistance = Double.POSITIVE_INFINITY
    segments.forEach { (start, end) ->
        val deltaX = end.x - start.x
        val deltaY = end.y - start.y
        val lengthSquared = deltaX * deltaX + deltaY * deltaY
        // A segment shorter than about 0.001 mm uses its start; otherwise the projection is
        // clamped to the segment.
        val factor = if (lengthSquared <= 1.0e-6) 0.0 else
            (((point.x - start.x) * deltaX + (point.y - start.y) * deltaY) / lengthSquared).coerceIn(0.0, 1.0)
        val projected = MmPoint(start.x + deltaX * factor, start.y + deltaY * factor)
        val distance = hypot(point.x - projected.x, point.y - projected.y)
        // Strict less-than keeps the first segment found when distances are equal.
        if (distance < bestDistance) {
            bestDistance = distance
            bestPoint = projected
        }
    }
    return bestPoint
}

/**
 * Builds a large rectangle on one side of the divider's infinite line. It runs radius each way
 * along the line from the divider midpoint and 2 × radius deep along the normal (−unitY, unitX).
 * For a vertical divider drawn toward larger y, the normal points to smaller x; for a horizontal
 * one drawn toward larger x, it points to larger y. The sign flip on axis therefore makes before
 * the smaller-coordinate side in both cases, and reversing a divider's direction swaps its sides.
 */
private fun dividerHalfPlane(room: Geometry, divider: DesignDivider, before: Boolean): Geometry {
    val deltaX = divider.end.x - divider.start.x
    val deltaY = divider.end.y - divider.start.y
    // The clamp prevents division by zero for a zero-length divider.
    val length = hypot(deltaX, deltaY).coerceAtLeast(0.001)
    val unitX = deltaX / length
    val unitY = deltaY / length
    val normalX = -unitY
    val normalY = unitX
    val envelope = room.envelopeInternal
    // Eight times the larger envelope side plus 2 m keeps the rectangle beyond the room even for
    // an off-centre divider.
    val radius = maxOf(envelope.width, envelope.height) * 8.0 + 2_000.0
    val centerX = (divider.start.x + divider.end.x) / 2.0
    val centerY = (divider.start.y + divider.end.y) / 2.0
    val lineStart = Coordinate(centerX - unitX * radius, centerY - unitY * radius)
    val lineEnd = Coordinate(centerX + unitX * radius, centerY + unitY * radius)
    val positiveSide = if (divider.axis == DesignDividerAxis.VERTICAL) before else !before
    val depth = radius * if (positiveSide) 2.0 else -2.0
    return geometryFactory.createPolygon(arrayOf(
        lineStart,
        lineEnd,
        Coordinate(lineEnd.x + normalX * depth, lineEnd.y + normalY * depth),
        Coordinate(lineStart.x + normalX * depth, lineStart.y + normalY * depth),
        lineStart,
    ))
}

/**
 * Collects reflex corners from the outer ring of each polygon; the 180.01° limit excludes
 * straight-through corners at 180°. Hole rings and non-polygon members are ignored.
 */
private fun roomReflexVertices(room: Geometry): List<MmPoint> = buildList {
    repeat(room.numGeometries.coerceAtLeast(1)) { index ->
        val geometry = if (room.numGeometries > 1) room.getGeometryN(index) else room
        val polygon = geometry as? org.locationtech.jts.geom.Polygon ?: return@repeat
        val coordinates = polygon.exteriorRing.coordinates
        // JTS rings repeat the first coordinate at the end; dropping it gives the open list that
        // interiorAngleDegrees expects.
        val points = coordinates.dropLast(1).map { MmPoint(it.x, it.y) }
        points.indices
            .filter { interiorAngleDegrees(points, it) > 180.01 }
            .forEach { add(points[it]) }
    }
}

/**
 * Cuts the room with two huge rectangles that meet at cut and returns every disconnected piece
 * separately, sorted top-to-bottom then left-to-right. A cut can yield more than two zones: a
 * horizontal cut at y 5,500 through the U-shape template gives both arms and the base. Returns
 * null when the overlay fails, when fewer than two pieces remain, or when dropped slivers change
 * the total area by more than 1 mm².
 */
private fun splitRoomAtAxis(room: Geometry, cut: Double, vertical: Boolean): List<Geometry>? {
    val envelope = room.envelopeInternal
    // Twice the larger side plus 1 m makes each clipper cover its whole half of the room.
    val expansion = maxOf(envelope.width, envelope.height) * 2.0 + 1_000.0
    val firstClipper = if (vertical)
        rectangleGeometry(envelope.minX - expansion, envelope.minY - expansion, cut, envelope.maxY + expansion)
    else
        rectangleGeometry(envelope.minX - expansion, envelope.minY - expansion, envelope.maxX + expansion, cut)
    val secondClipper = if (vertical)
        rectangleGeometry(cut, envelope.minY - expansion, envelope.maxX + expansion, envelope.maxY + expansion)
    else
        rectangleGeometry(envelope.minX - expansion, cut, envelope.maxX + expansion, envelope.maxY + expansion)
    val halves = runCatching {
        listOf(room.intersection(firstClipper), room.intersection(secondClipper))
    }.getOrNull() ?: return null
    val zones = buildList {
        halves.forEach { half ->
            if (half.isEmpty) return@forEach
            if (half.numGeometries <= 1) add(half)
            else repeat(half.numGeometries) { index ->
                val piece = half.getGeometryN(index)
                if (!piece.isEmpty) add(piece)
            }
        }
    }.filter { it.area > 10_000.0 }
    val combinedArea = zones.sumOf { it.area }
    // Pieces of 10,000 mm² or less were filtered out above. If that loses more than 1 mm² of area,
    // part of the room would end up in no zone, so the cut is rejected.
    if (zones.size < 2 || abs(combinedArea - room.area) > 1.0) return null
    return zones.sortedWith(compareBy({ it.centroid.y }, { it.centroid.x }))
}

/**
 * Returns the area each ADD part contributes to the final room. Each part shape is clipped to the
 * room, which already reflects every cut and addition, and kept only above 10,000 mm². CUT parts
 * and polygons that cannot be built are skipped.
 */
private fun exclusiveAddedDesignZones(document: RoomDocument, room: Geometry): List<Geometry> {
    val additions = document.parts.mapNotNull { part ->
        if (part.operation != BooleanOperation.ADD) return@mapNotNull null
        val geometry = when (part) {
            is RoomPart.Polygon -> polygonGeometry(part.points)
            is RoomPart.Circle -> geometryFactory
                .createPoint(Coordinate(part.center.x, part.center.y))
                .buffer(part.radiusMm, 48)
        } ?: return@mapNotNull null
        // A failed intersection drops that part.
        runCatching { geometry.intersection(room) }.getOrNull()
            ?.takeIf { !it.isEmpty && it.area > 10_000.0 }
    }
    // Each addition keeps only the area not already taken by earlier ones
    val exclusive = mutableListOf<Geometry>()
    var occupied: Geometry? = null
    additions.forEach { geometry ->
        val clipped = occupied?.let { runCatching { geometry.difference(it) }.getOrDefault(geometry) } ?: geometry
        // When a part's leftover after earlier parts is 10,000 mm² or less, the part is dropped
        // and claims no area.
        if (!clipped.isEmpty && clipped.area > 10_000.0) {
            exclusive += clipped
            occupied = occupied?.let { runCatching { it.union(clipped) }.getOrDefault(it) } ?: clipped
        }
    }
    return exclusive
}

/**
 * Returns the index of the first zone that covers the point, boundary included, so a point on an
 * edge shared by two zones goes to the lower index. Returns null when no zone covers it.
 */
fun designZoneAtPoint(zones: List<Geometry>, point: MmPoint): Int? {
    val pointGeometry = geometryFactory.createPoint(Coordinate(point.x, point.y))
    return zones.indexOfFirst { it.covers(pointGeometry) }.takeIf { it >= 0 }
}

/**
 * Holds one candidate cut of a zone; a lower score is better.
 */
private data class ZoneSplit(val first: Geometry, val second: Geometry, val score: Double)

/**
 * Picks the best straight cut of a zone, trying vertex coordinates and the 33%, 50% and 67% lines
 * of its envelope on both axes and scoring each with considerZoneSplit. Returns null when the zone
 * is under 100 mm in both directions or when no cut leaves two parts of at least 10,000 mm².
 */
private fun bestZoneSplit(zone: Geometry): Pair<Geometry, Geometry>? {
    val envelope = zone.envelopeInternal
    if (envelope.width < 100.0 && envelope.height < 100.0) return null
    val expansion = maxOf(envelope.width, envelope.height) * 2.0 + 1_000.0
    /**
     * The coordinates include each ring's closing duplicate; distinct() below removes the repeats.
     */
    val vertexXs = zone.coordinates.map { it.x }
    val vertexYs = zone.coordinates.map { it.y }
    /**
     * Cuts closer than 50 mm to either envelope edge are dropped.
     */
    val xCuts = (vertexXs + listOf(
        envelope.minX + envelope.width * 0.33,
        envelope.minX + envelope.width * 0.5,
        envelope.minX + envelope.width * 0.67,
    )).distinct().filter { it > envelope.minX + 50.0 && it < envelope.maxX - 50.0 }
    val yCuts = (vertexYs + listOf(
        envelope.minY + envelope.height * 0.33,
        envelope.minY + envelope.height * 0.5,
        envelope.minY + envelope.height * 0.67,
    )).distinct().filter { it > envelope.minY + 50.0 && it < envelope.maxY - 50.0 }

    val candidates = mutableListOf<ZoneSplit>()
    /**
     * Each side of a cut comes from intersecting with a huge rectangle; a failing overlay skips
     * only that cut.
     */
    xCuts.forEach { x ->
        val left = runCatching {
            zone.intersection(rectangleGeometry(envelope.minX - expansion, envelope.minY - expansion, x, envelope.maxY + expansion))
        }.getOrNull() ?: return@forEach
        val right = runCatching {
            zone.intersection(rectangleGeometry(x, envelope.minY - expansion, envelope.maxX + expansion, envelope.maxY + expansion))
        }.getOrNull() ?: return@forEach
        considerZoneSplit(candidates, left, right)
    }
    yCuts.forEach { y ->
        val top = runCatching {
            zone.intersection(rectangleGeometry(envelope.minX - expansion, envelope.minY - expansion, envelope.maxX + expansion, y))
        }.getOrNull() ?: return@forEach
        val bottom = runCatching {
            zone.intersection(rectangleGeometry(envelope.minX - expansion, y, envelope.maxX + expansion, envelope.maxY + expansion))
        }.getOrNull() ?: return@forEach
        considerZoneSplit(candidates, top, bottom)
    }
    /**
     * Ties go to the first candidate, and x cuts are added before y cuts.
     */
    return candidates.minByOrNull { it.score }?.let { it.first to it.second }
}

/**
 * Scores a split as the vertex count of both halves, plus 3 per separate part, plus 8 × area
 * imbalance. The imbalance is 0 for equal halves and stays below 1, so balance adds at most 8 and
 * fewer vertices and pieces outweigh it. Example on a 4,000 × 3,000 rectangle: the middle x cut
 * gives two 5-point rectangles, scoring 10 + 6 = 16. The 33% cut gives widths 1,320 and 2,680,
 * imbalance 0.34 and score 18.72.
 */
private fun considerZoneSplit(candidates: MutableList<ZoneSplit>, first: Geometry, second: Geometry) {
    // Both halves must be non-empty and at least 10,000 mm².
    if (first.isEmpty || second.isEmpty || first.area < 10_000.0 || second.area < 10_000.0) return
    val areaImbalance = abs(first.area - second.area) / (first.area + second.area)
    val complexityPenalty = first.numPoints + second.numPoints + (first.numGeometries + second.numGeometries) * 3
    val score = complexityPenalty + areaImbalance * 8.0
    candidates += ZoneSplit(first, second, score)
}

/**
 * Builds an axis-aligned ring of five coordinates, closed on its first corner, with top the
 * smaller y; it serves as the clip box for the splitting functions.
 */
internal fun rectangleGeometry(left: Double, top: Double, right: Double, bottom: Double): Geometry =
    geometryFactory.createPolygon(
        arrayOf(
            Coordinate(left, top),
            Coordinate(right, top),
            Coordinate(right, bottom),
            Coordinate(left, bottom),
            Coordinate(left, top),
        ),
    )

/**
 * Chooses a grid spacing from the zoom in pixels per millimetre, coarser as the view zooms out.
 * Example: 0.1 px/mm falls in the 1,000 mm band, so grid lines are 100 px apart.
 */
fun visibleGridStepMm(scalePxPerMm: Float): Double = when {
    scalePxPerMm >= 0.22f -> 250.0
    scalePxPerMm >= 0.11f -> 500.0
    scalePxPerMm >= 0.055f -> 1_000.0
    scalePxPerMm >= 0.025f -> 2_000.0
    else -> 5_000.0
}
