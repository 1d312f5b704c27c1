/*
 * Lays a square tile grid over a room and answers metric questions about the room's outline. When
 * ComplexRoomGeometry yields a polygon, that polygon is used in millimetres, hence the ×1000 and
 * /1,000,000 conversions. Otherwise the room is a preset shape's rectangles scaled to width and
 * length, with roomSections added or cut out. forRoom sizes and centres the grid, and
 * activeCellKeys keeps the cells that overlap the room. area and intersectionArea measure
 * coverage, and for rectangle rooms intersectionArea calls contains once per sub-cell.
 */
package ru.quarivel.floordemo.util

import kotlin.math.ceil
import org.locationtech.jts.geom.Coordinate
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.model.RoomShape

object FloorGridGeometry {
    /**
     * Gap kept free along every wall, 5 mm in metres.
     */
    const val WALL_GAP_M = 0.005

    /**
     * Origin is the top-left corner of cell (0,0) in room metres; it can be negative when the grid
     * overhangs the usable area.
     */
    data class Spec(
        val columns: Int,
        val rows: Int,
        val usableWidthM: Double,
        val usableLengthM: Double,
        val originXM: Double,
        val originYM: Double,
    )

    data class MetricRect(
        val left: Double,
        val top: Double,
        val right: Double,
        val bottom: Double,
    ) {
        val area: Double get() = (right - left).coerceAtLeast(0.0) * (bottom - top).coerceAtLeast(0.0)

        /**
         * Half-open on the right and bottom, so a point on an edge shared by two adjacent rects
         * belongs to only one of them.
         */
        fun contains(x: Double, y: Double): Boolean = x >= left && x < right && y >= top && y < bottom

        fun intersects(other: MetricRect): Boolean =
            left < other.right && right > other.left && top < other.bottom && bottom > other.top
    }

    /**
     * Example: a 3.0 × 2.0 room with a 0.5 pitch gives a usable area of 2.99 × 1.99 and a 6 × 4
     * grid, since 5.98 and 3.98 round up. Each axis overhangs by 0.01, and half of that is taken
     * off the 0.005 gap, so the origin is (0, 0) and the overhang is split evenly on both sides.
     */
    fun forRoom(roomWidthM: Double, roomLengthM: Double, pitchM: Double): Spec {
        // Clamping to twice the gap keeps the usable size positive and the pitch non-zero, so the
        // division and ceil stay finite and each axis has at least one cell.
        val safeWidth = roomWidthM.coerceAtLeast(WALL_GAP_M * 2)
        val safeLength = roomLengthM.coerceAtLeast(WALL_GAP_M * 2)
        val safePitch = pitchM.coerceAtLeast(WALL_GAP_M * 2)
        val usableWidth = (safeWidth - WALL_GAP_M * 2).coerceAtLeast(WALL_GAP_M * 2)
        val usableLength = (safeLength - WALL_GAP_M * 2).coerceAtLeast(WALL_GAP_M * 2)
        val columns = ceil(usableWidth / safePitch).toInt().coerceAtLeast(1)
        val rows = ceil(usableLength / safePitch).toInt().coerceAtLeast(1)
        val overflowWidth = columns * safePitch - usableWidth
        val overflowLength = rows * safePitch - usableLength
        return Spec(
            columns = columns,
            rows = rows,
            usableWidthM = usableWidth,
            usableLengthM = usableLength,
            originXM = WALL_GAP_M - overflowWidth / 2.0,
            originYM = WALL_GAP_M - overflowLength / 2.0,
        )
    }

    /**
     * Cell rects use pitchM as passed here, not the clamped pitch inside forRoom. The 1e-9 m²
     * threshold drops cells that only touch the room along an edge or corner.
     */
    fun activeCellKeys(request: FloorRequest, spec: Spec, pitchM: Double): Set<Int> = buildSet {
        repeat(spec.rows) { row ->
            repeat(spec.columns) { col ->
                val cell = MetricRect(
                    spec.originXM + col * pitchM,
                    spec.originYM + row * pitchM,
                    spec.originXM + (col + 1) * pitchM,
                    spec.originYM + (row + 1) * pitchM,
                )
                if (intersectionArea(request, cell) > 1.0e-9) {
                    add(FloorLayoutEngine.cellKey(row, col))
                }
            }
        }
    }

    /**
     * Polygon rooms use covers, so points on the boundary count as inside. Without width or
     * length, every point is treated as inside.
     */
    fun contains(request: FloorRequest, xM: Double, yM: Double): Boolean {
        ComplexRoomGeometry.room(request)?.let { room ->
            return room.covers(room.factory.createPoint(Coordinate(xM * 1000.0, yM * 1000.0)))
        }
        val roomWidth = request.roomWidthM ?: return true
        val roomLength = request.roomLengthM ?: return true
        var inside = presetRects(request.roomShape, roomWidth, roomLength).any { it.contains(xM, yM) }
        // Sections are checked in list order and the last one containing the point decides: a
        // cutout makes it outside, any other section makes it inside. A point in no section keeps
        // the preset result.
        request.roomSections.forEach { section ->
            if (xM >= section.xM && xM < section.xM + section.widthM &&
                yM >= section.yM && yM < section.yM + section.lengthM
            ) {
                inside = !section.cutout
            }
        }
        return inside
    }

    /**
     * Polygon rooms report their bounding-box size. Rectangle rooms take the larger of the base
     * size and the farthest right or bottom edge of the non-cutout sections, so cutouts never
     * enlarge the result.
     */
    fun envelope(request: FloorRequest): Pair<Double, Double>? {
        ComplexRoomGeometry.room(request)?.let { room ->
            val envelopeMm = room.envelopeInternal
            return envelopeMm.width / 1000.0 to envelopeMm.height / 1000.0
        }
        val width = request.roomWidthM ?: return null
        val length = request.roomLengthM ?: return null
        val additiveSections = request.roomSections.filterNot { it.cutout }
        return maxOf(
            width,
            additiveSections.maxOfOrNull { it.xM + it.widthM } ?: width,
        ) to maxOf(
            length,
            additiveSections.maxOfOrNull { it.yM + it.lengthM } ?: length,
        )
    }

    fun area(request: FloorRequest): Double? {
        ComplexRoomGeometry.room(request)?.let { return it.area / 1_000_000.0 }
        if (request.roomWidthM == null || request.roomLengthM == null) return null
        val (width, length) = envelope(request) ?: return null
        // Measures the room inside the envelope rect anchored at (0,0), with 0.01 m² as the lowest
        // result.
        return intersectionArea(request, MetricRect(0.0, 0.0, width, length)).coerceAtLeast(0.01)
    }

    /**
     * L: a left strip 55% wide plus a lower-right block starting at 45% of the length. U: two 32%
     * side strips plus a bottom bar from 58% of the length. T: a top bar 34% deep plus a stem from
     * 34% to 66% of the width.
     */
    fun presetRects(shape: RoomShape, width: Double, length: Double): List<MetricRect> = when (shape) {
        RoomShape.RECTANGLE, RoomShape.CUSTOM -> listOf(MetricRect(0.0, 0.0, width, length))
        RoomShape.L_SHAPE -> listOf(
            MetricRect(0.0, 0.0, width * 0.55, length),
            MetricRect(width * 0.55, length * 0.45, width, length),
        )
        RoomShape.U_SHAPE -> listOf(
            MetricRect(0.0, 0.0, width * 0.32, length),
            MetricRect(width * 0.68, 0.0, width, length),
            MetricRect(width * 0.32, length * 0.58, width * 0.68, length),
        )
        RoomShape.T_SHAPE -> listOf(
            MetricRect(0.0, 0.0, width, length * 0.34),
            MetricRect(width * 0.34, length * 0.34, width * 0.66, length),
        )
    }

    fun intersectionArea(request: FloorRequest, bounds: MetricRect): Double {
        ComplexRoomGeometry.room(request)?.let { room ->
            val boundsPolygon = room.factory.createPolygon(
                arrayOf(
                    Coordinate(bounds.left * 1000.0, bounds.top * 1000.0),
                    Coordinate(bounds.right * 1000.0, bounds.top * 1000.0),
                    Coordinate(bounds.right * 1000.0, bounds.bottom * 1000.0),
                    Coordinate(bounds.left * 1000.0, bounds.bottom * 1000.0),
                    Coordinate(bounds.left * 1000.0, bounds.top * 1000.0),
                ),
            )
            // Any failure in the polygon intersection yields 0 instead of throwing.
            return runCatching { room.intersection(boundsPolygon).area / 1_000_000.0 }.getOrDefault(0.0)
        }
        val roomWidth = request.roomWidthM
        val roomLength = request.roomLengthM
        if (roomWidth == null || roomLength == null) return bounds.area
        // Cutout sections are included so their edges also split the bounds; whether a piece is
        // inside is decided later by contains.
        val roomRects = presetRects(request.roomShape, roomWidth, roomLength) +
            request.roomSections.map {
                MetricRect(it.xM, it.yM, it.xM + it.widthM, it.yM + it.lengthM)
            }
        val relevantRects = roomRects.filter { it.intersects(bounds) }
        if (relevantRects.isEmpty()) return 0.0
        // Split the bounds along all rect edges and sum the sub-cells whose centre lies inside the room.
        val xs = buildSet {
            add(bounds.left)
            add(bounds.right)
            relevantRects.forEach {
                // Edges are clamped to the bounds, so the split grid never reaches outside them.
                add(it.left.coerceIn(bounds.left, bounds.right))
                add(it.right.coerceIn(bounds.left, bounds.right))
            }
        }.sorted()
        val ys = buildSet {
            add(bounds.top)
            add(bounds.bottom)
            relevantRects.forEach {
                add(it.top.coerceIn(bounds.top, bounds.bottom))
                add(it.bottom.coerceIn(bounds.top, bounds.bottom))
            }
        }.sorted()
        var area = 0.0
        for (xIndex in 0 until xs.lastIndex) {
            for (yIndex in 0 until ys.lastIndex) {
                val x0 = xs[xIndex]
                val x1 = xs[xIndex + 1]
                val y0 = ys[yIndex]
                val y1 = ys[yIndex + 1]
                if (x1 <= x0 || y1 <= y0) continue
                // No rect edge crosses the inside of a sub-cell, so its centre stands for the
                // whole sub-cell. Example: bounds 0..1 × 0..1 with a room rect from x 0.4 gives xs
                // [0, 0.4, 1], and only the 0.6-wide strip counts.
                if (contains(request, (x0 + x1) / 2.0, (y0 + y1) / 2.0)) {
                    area += (x1 - x0) * (y1 - y0)
                }
            }
        }
        return area
    }
}
