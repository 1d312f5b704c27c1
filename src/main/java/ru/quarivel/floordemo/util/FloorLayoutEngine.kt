/*
 * Assigns each cell of a rows×cols tile grid an index into the request's layout colors, builds a
 * short Russian summary of a request, and scales per-color grid counts to a piece total.
 * colorIndex is the entry point: it may rotate the grid, then unrotatedColorIndex handles
 * templates, custom cell maps, checker arithmetic, or asks isAccent whether the pattern's geometry
 * marks the cell. The geometry helpers are pure functions of the request and grid size, recomputed
 * for every cell. patternColorCounts walks the whole grid through colorIndex and apportions pieces
 * by largest remainder.
 */
package ru.quarivel.floordemo.util

import kotlin.math.roundToInt
import ru.quarivel.floordemo.model.FloorColor
import ru.quarivel.floordemo.model.FloorDesignOrientation
import ru.quarivel.floordemo.model.FloorDesignTemplate
import ru.quarivel.floordemo.model.FloorLayoutDirection
import ru.quarivel.floordemo.model.FloorLayoutPosition
import ru.quarivel.floordemo.model.FloorPattern
import ru.quarivel.floordemo.model.FloorRequest

object FloorLayoutEngine {
    /**
     * Row and column are packed into one Int, so keys stay distinct only while col stays in
     * 0..999. For example, row 2, col 5 gives 2005.
     */
    private const val KEY_MULTIPLIER = 1000

    /**
     * Custom cell maps and the activeCells set are read with these keys, so whatever fills them
     * must pack keys the same way.
     */
    fun cellKey(row: Int, col: Int): Int = row * KEY_MULTIPLIER + col

    /**
     * True for any non-base index, so tertiary cells count as secondary here.
     */
    fun isSecondary(request: FloorRequest, row: Int, col: Int, rows: Int, cols: Int): Boolean =
        colorIndex(request, row, col, rows, cols) > 0

    fun colorIndex(request: FloorRequest, row: Int, col: Int, rows: Int, cols: Int): Int {
        // Vertical designs are evaluated on the grid rotated by a quarter turn.
        if (
            request.designOrientation == FloorDesignOrientation.VERTICAL &&
            request.pattern != FloorPattern.SOLID &&
            request.pattern != FloorPattern.CUSTOM
        ) {
            // The cell (row, col) is read as (cols-1-col, row) on a cols×rows grid. On a 4×6 grid,
            // cell (0,0) is evaluated as (5,0) on a 6×4 grid. SOLID is uniform, and CUSTOM reads
            // stored keys of the unrotated cell, so rotating either would change nothing or pick
            // the wrong key.
            return unrotatedColorIndex(request, row = cols - 1 - col, col = row, rows = cols, cols = rows)
        }
        return unrotatedColorIndex(request, row, col, rows, cols)
    }

    private fun unrotatedColorIndex(request: FloorRequest, row: Int, col: Int, rows: Int, cols: Int): Int {
        // An empty or negative grid gives the base color.
        if (rows <= 0 || cols <= 0) return 0
        val colorCount = request.layoutColors.size
        if (colorCount == 1 || request.pattern == FloorPattern.SOLID) return 0
        if (request.pattern == FloorPattern.TEMPLATE) {
            val template = request.designTemplate ?: return 0
            // Slots beyond the palette are clamped, so slot 2 with two colors becomes 1.
            return template.colorSlot(row, col, rows, cols).coerceIn(0, colorCount - 1)
        }
        val blockSize = request.patternSizeTiles.coerceIn(1, 3)
        if (request.pattern == FloorPattern.CUSTOM) {
            val key = cellKey(row, col)
            // An explicit color wins over the secondary and tertiary sets. indexOf gives -1 for a
            // color missing from layoutColors, which is coerced to the base index.
            request.customCells[key]?.let { color -> return request.layoutColors.indexOf(color).coerceAtLeast(0) }
            return when {
                // With fewer than three colors, a tertiary-only cell falls back to base unless it
                // is also listed as secondary.
                colorCount >= 3 && request.customTertiaryCells.contains(key) -> 2
                request.customSecondaryCells.contains(key) -> 1
                else -> 0
            }
        }
        if (request.pattern == FloorPattern.CHECKER) {
            // Blocks are counted from the grid center, and floorMod keeps negative sums in range.
            // With three colors it cycles 0, 1, 2. For a 4×4 grid with size 1, cell (0,0) gives -2
            // + -2 = -4, which maps to 0.
            return Math.floorMod(centeredBlock(row, rows, blockSize) + centeredBlock(col, cols, blockSize), colorCount)
        }
        // Every remaining pattern uses the shared accent geometry, and non-accent cells take the
        // base color.
        if (!isAccent(request, row, col, rows, cols)) return 0
        if (colorCount == 2) return 1
        // With three or more colors, accent cells alternate between 1 and 2 by center-relative
        // block. ALONG splits by row and ACROSS by column.
        val spatialBlock = when (request.patternDirection) {
            FloorLayoutDirection.ALONG -> centeredBlock(row, rows, blockSize)
            FloorLayoutDirection.ACROSS -> centeredBlock(col, cols, blockSize)
        }
        // For rows 6 and block 2, row 0 gives floorDiv(-3,2) = -2, so index 1. Row 2 gives -1, so
        // index 2.
        return Math.floorMod(spatialBlock, 2) + 1
    }

    private fun isAccent(request: FloorRequest, row: Int, col: Int, rows: Int, cols: Int): Boolean {
        if (rows <= 0 || cols <= 0) return false
        val size = request.patternSizeTiles.coerceIn(1, 3)
        val count = request.patternCount.coerceIn(1, 4)
        // Distance from the nearest side, so 0 on the outer ring and larger further in.
        val edge = minOf(row, rows - 1 - row, col, cols - 1 - col)
        return when (request.pattern) {
            FloorPattern.SOLID -> false
            FloorPattern.CHECKER -> (row / size + col / size) % 2 == 1
            FloorPattern.BORDER -> edge < size
            // An outer ring of width size, a base gap of width size, then a second ring. With size
            // 1, edges 0 and 2 are accented.
            FloorPattern.DOUBLE_BORDER -> edge < size || edge in (size * 2)..<(size * 3)
            FloorPattern.CENTER_FIELD -> insideCenteredField(request, row, col, rows, cols)
            FloorPattern.PARKING_ZONE -> parkingZone(request, row, col, rows, cols)
            FloorPattern.STRIPES -> repeatedStripes(request, row, col, rows, cols, count, size)
            FloorPattern.CENTER_STRIPE -> stripeAt(request.patternDirection, request.patternPosition, row, col, rows, cols, size * 2)
            FloorPattern.WHEEL_TRACKS -> wheelTracks(col, cols, size)
            FloorPattern.BORDER_DIVIDERS -> {
                // ALONG dividers are placed by column, so they are fitted across cols.
                val axisSize = if (request.patternDirection == FloorLayoutDirection.ALONG) cols else rows
                val bandWidth = fittedBandWidth(axisSize, count, size, hasOuterBorder = true)
                // The frame and the internal dividers share one width, and dividers start inside
                // the frame.
                edge < bandWidth || internalDividers(request.patternDirection, row, col, rows, cols, count, bandWidth, edgeInset = bandWidth)
            }
            FloorPattern.ZONE_GRID -> {
                // Both axes use the narrower fitted width, so horizontal and vertical lines and
                // the frame match.
                val width = minOf(
                    fittedBandWidth(cols, count, size, hasOuterBorder = true),
                    fittedBandWidth(rows, count, size, hasOuterBorder = true),
                )
                val horizontal = internalDividers(FloorLayoutDirection.ALONG, row, col, rows, cols, count, width, edgeInset = width)
                val vertical = internalDividers(FloorLayoutDirection.ACROSS, row, col, rows, cols, count, width, edgeInset = width)
                edge < width || horizontal || vertical
            }
            FloorPattern.SPLIT_HALF ->
                if (request.patternDirection == FloorLayoutDirection.ALONG) col >= cols / 2 else row >= rows / 2
            FloorPattern.WORK_ZONE -> workZone(request, row, col, rows, cols)
            // A walkway is at least two tiles wide even when size is 1.
            FloorPattern.WALKWAY -> stripeAt(request.patternDirection, request.patternPosition, row, col, rows, cols, maxOf(2, size * 2))
            FloorPattern.SAFETY_BORDER -> safetyBorder(row, col, rows, cols, size)
            // A missing template marks nothing as accent.
            FloorPattern.TEMPLATE -> request.designTemplate?.colorSlot(row, col, rows, cols)?.let { it > 0 } == true
            FloorPattern.CUSTOM -> request.customSecondaryCells.contains(cellKey(row, col)) ||
                request.customTertiaryCells.contains(cellKey(row, col))
        }
    }

    /**
     * floorDiv rounds toward negative infinity, so cells before the center get negative blocks.
     * With total 5 and block 2, indices 0 and 1 give -1, and index 2 gives 0.
     */
    private fun centeredBlock(index: Int, total: Int, blockSize: Int): Int =
        Math.floorDiv(index - total / 2, blockSize.coerceAtLeast(1))

    /**
     * Counts are clamped the same way as the geometry uses them. patternSizeTiles is printed as
     * stored, without clamping.
     */
    fun describe(request: FloorRequest): String = when (request.pattern) {
        FloorPattern.SOLID -> request.pattern.label
        FloorPattern.CHECKER -> "${request.pattern.label} ${request.patternSizeTiles}×${request.patternSizeTiles}"
        FloorPattern.BORDER,
        FloorPattern.DOUBLE_BORDER,
        FloorPattern.SAFETY_BORDER -> "${request.pattern.label}, ${request.patternSizeTiles} плит."

        FloorPattern.CENTER_FIELD -> "${request.pattern.label}, ${request.patternSpanPreset.spanLabel()}"
        FloorPattern.PARKING_ZONE -> buildString {
            append("${request.pattern.label}, ${request.patternCount.coerceIn(1, 2)} мест., кант ${request.patternSizeTiles} плит.")
            append(", ${request.patternSpanPreset.spanLabel().lowercase()}")
            if (request.patternOuterBorder) append(", внешняя рамка")
        }
        FloorPattern.STRIPES -> "${request.pattern.label}, ${request.patternCount.coerceIn(1, 4)} шт., ${request.patternSizeTiles} плит., ${request.patternDirection.label.lowercase()}"
        FloorPattern.CENTER_STRIPE -> "${request.pattern.label}, ${request.patternSizeTiles} плит., ${request.patternDirection.label.lowercase()}, ${request.patternPosition.label.lowercase()}"
        FloorPattern.WHEEL_TRACKS -> "${request.pattern.label}, ${request.patternSizeTiles} плит."
        FloorPattern.BORDER_DIVIDERS -> "${request.pattern.label}, ${request.patternCount.coerceIn(1, 4)} раздел., ${request.patternDirection.label.lowercase()}"
        FloorPattern.ZONE_GRID -> "${request.pattern.label}, ${request.patternCount.coerceIn(1, 4)} делений"
        FloorPattern.SPLIT_HALF -> "${request.pattern.label}, ${request.patternDirection.label.lowercase()}"
        FloorPattern.WORK_ZONE -> "${request.pattern.label}, ${request.patternSpanPreset.spanLabel().lowercase()}, ${request.patternPosition.label.lowercase()}"
        FloorPattern.WALKWAY -> "${request.pattern.label}, ${request.patternSizeTiles} плит., ${request.patternDirection.label.lowercase()}, ${request.patternPosition.label.lowercase()}"
        FloorPattern.TEMPLATE -> request.designTemplate?.label ?: request.pattern.label
        FloorPattern.CUSTOM -> {
            // first() requires at least one layout color. The count adds explicit colors that
            // differ from the first color to every secondary and tertiary key.
            val changed = request.customCells.values
                .count { color -> color != request.layoutColors.first() } +
                request.customSecondaryCells.size +
                request.customTertiaryCells.size
            "${request.pattern.label}, окрашено $changed плит."
        }
    }

    /**
     * Values below 1 read as narrow and values above 3 as wide. Only 2 is standard.
     */
    private fun Int.spanLabel(): String = when (coerceIn(1, 3)) {
        1 -> "Узкая"
        3 -> "Широкая"
        else -> "Стандартная"
    }

    fun patternColorCounts(
        request: FloorRequest,
        rows: Int,
        cols: Int,
        totalPieces: Int,
        activeCells: Set<Int>? = null,
    ): IntArray {
        // At least three slots are kept, so indices 0 to 2 always exist even with fewer colors.
        val counts = IntArray(maxOf(3, request.layoutColors.size))
        // A non-positive total returns all zeros.
        if (totalPieces <= 0) return counts
        // One color or a solid pattern puts every piece in slot 0 without walking the grid.
        if (request.pattern == FloorPattern.SOLID || request.layoutColors.size <= 1) {
            counts[0] = totalPieces
            return counts
        }

        val sourceCounts = IntArray(counts.size)
        for (row in 0..<rows) {
            for (col in 0..<cols) {
                // A null activeCells means every grid cell counts. Otherwise only cells whose
                // packed key is listed count.
                if (activeCells == null || activeCells.contains(cellKey(row, col))) {
                    sourceCounts[colorIndex(request, row, col, rows, cols).coerceIn(0, sourceCounts.lastIndex)]++
                }
            }
        }
        val source = sourceCounts.sum()
        // If no cell was counted, all pieces go to the base color.
        if (source <= 0) {
            counts[0] = totalPieces
            return counts
        }
        // When grid cells and pieces agree, the raw counts are returned as they are.
        if (source == totalPieces) return sourceCounts

        // Scale grid counts to the piece total, handing leftover pieces to the largest remainders.
        val fractions = DoubleArray(counts.size)
        var assigned = 0
        counts.indices.forEach { index ->
            val exact = totalPieces.toDouble() * sourceCounts[index] / source
            counts[index] = kotlin.math.floor(exact).toInt()
            fractions[index] = exact - counts[index]
            assigned += counts[index]
        }
        // Continuing that example, one piece is left over. It goes to index 1, the largest
        // fraction at .75, giving [6,4,0]. Ties go to the lowest index, and setting the fraction
        // to -1 stops a slot from taking two extras.
        repeat(totalPieces - assigned) {
            val target = fractions.indices.maxBy { fractions[it] }
            counts[target]++
            fractions[target] = -1.0
        }
        return counts
    }

    /**
     * The field is a centered rectangle covering a preset fraction of each side.
     */
    private fun insideCenteredField(request: FloorRequest, row: Int, col: Int, rows: Int, cols: Int): Boolean {
        val fraction = when (request.patternSpanPreset.coerceIn(1, 3)) {
            1 -> 0.42
            3 -> 0.72
            else -> 0.58
        }
        // For rows 10 at preset 2, 5.8 rounds to 6, so startRow is 2 and rows 2 to 7 are inside.
        val fieldRows = maxOf(1, (rows * fraction).roundToInt())
        val fieldCols = maxOf(1, (cols * fraction).roundToInt())
        val startRow = (rows - fieldRows) / 2
        val startCol = (cols - fieldCols) / 2
        return row in startRow..<(startRow + fieldRows) &&
            col in startCol..<(startCol + fieldCols)
    }

    /**
     * Accent is only the outline, of thickness border, of one or two parking places, plus an
     * optional outer frame. Place interiors stay base.
     */
    private fun parkingZone(request: FloorRequest, row: Int, col: Int, rows: Int, cols: Int): Boolean {
        val border = request.patternSizeTiles.coerceIn(1, 3)
        val places = request.patternCount.coerceIn(1, 2)
        val longFraction = when (request.patternSpanPreset.coerceIn(1, 3)) {
            1 -> 0.38
            3 -> 0.70
            else -> 0.54
        }
        // The zone spans roughly 12% to 88% of rows, with bottom exclusive and always at least one
        // row below top.
        val top = (rows * 0.12).roundToInt().coerceIn(0, rows - 1)
        val bottom = (rows * 0.88).roundToInt().coerceIn(top + 1, rows)
        val zoneWidth = maxOf(3, (cols * longFraction).roundToInt()).coerceAtMost(cols)
        val targetPlaceCount = minOf(places, cols)
        val gap = if (targetPlaceCount == 2) minOf(maxOf(1, border), maxOf(0, cols - 2)) else 0
        // For cols 20, preset 2, two places and border 1: the zone is 11 wide, the gap is 1, and
        // each place is 5 wide.
        val requestedPlaceWidth = (zoneWidth - gap * (targetPlaceCount - 1)) / targetPlaceCount
        val placeWidth = minOf(
            maxOf(2, requestedPlaceWidth),
            maxOf(1, (cols - gap * (targetPlaceCount - 1)) / targetPlaceCount),
        )
        val actualWidth = placeWidth * targetPlaceCount + gap * (targetPlaceCount - 1)
        // Widen the gap by one so two centered places sit symmetrically.
        val extraGap = if (
            request.patternPosition == FloorLayoutPosition.CENTER &&
            targetPlaceCount == 2 &&
            (cols - actualWidth) % 2 != 0 &&
            actualWidth < cols
        ) 1 else 0
        val adjustedGap = gap + extraGap
        val adjustedActualWidth = actualWidth + extraGap
        val groupStart = positionStart(cols, adjustedActualWidth, request.patternPosition)
        var accented = false
        for (place in 0..<targetPlaceCount) {
            val left = groupStart + place * (placeWidth + adjustedGap)
            // Places are clipped to the grid when they would run past the last column.
            val right = minOf(cols, left + placeWidth)
            val insideZone = row in top..<bottom && col in left..<right
            if (!insideZone) continue
            // This is the distance to the nearest edge of this place, so values below border lie
            // on its outline.
            val inset = minOf(row - top, bottom - 1 - row, col - left, right - 1 - col)
            if (inset < border) accented = true
        }
        if (request.patternOuterBorder) {
            val edge = minOf(row, rows - 1 - row, col, cols - 1 - col)
            accented = accented || edge < border
        }
        return accented
    }

    private fun repeatedStripes(
        request: FloorRequest,
        row: Int,
        col: Int,
        rows: Int,
        cols: Int,
        count: Int,
        width: Int,
    ): Boolean {
        // ALONG positions stripes by column and ACROSS by row.
        val along = request.patternDirection == FloorLayoutDirection.ALONG
        val axis = if (along) col else row
        val axisSize = if (along) cols else rows
        // Plain stripes fit without an outer frame, so only the gaps between and beside them
        // reserve cells.
        val bandWidth = fittedBandWidth(axisSize, count, width, hasOuterBorder = false)
        return inDistributedBand(axis, axisSize, count, bandWidth)
    }

    private fun stripeAt(
        direction: FloorLayoutDirection,
        position: FloorLayoutPosition,
        row: Int,
        col: Int,
        rows: Int,
        cols: Int,
        width: Int,
    ): Boolean {
        val along = direction == FloorLayoutDirection.ALONG
        val axis = if (along) col else row
        val axisSize = if (along) cols else rows
        // The width is clamped to the axis, so a stripe wider than the grid fills it.
        val safeWidth = width.coerceIn(1, axisSize.coerceAtLeast(1))
        val start = when (position) {
            FloorLayoutPosition.START -> 0
            // Odd leftover space is rounded down, so the extra cell falls after the stripe.
            FloorLayoutPosition.CENTER -> maxOf(0, (axisSize - safeWidth) / 2)
            FloorLayoutPosition.END -> maxOf(0, axisSize - safeWidth)
        }
        return axis in start..<minOf(axisSize, start + safeWidth)
    }

    /**
     * Two tracks are centered at 30% and 70% of the column span and are always measured by column.
     */
    private fun wheelTracks(col: Int, cols: Int, width: Int): Boolean {
        if (cols <= 1) return false
        val safeWidth = width.coerceIn(1, 3)
        val leftCenter = (cols - 1) * 0.30
        val rightCenter = (cols - 1) * 0.70

        fun inTrack(center: Double): Boolean {
            // For cols 11 and width 2, the left center 3.0 gives roundToInt(2.5) = 3, so columns 3
            // and 4. The right center gives columns 7 and 8.
            val left = (center - (safeWidth - 1) / 2.0).roundToInt().coerceIn(0, maxOf(0, cols - safeWidth))
            return col in left..<(left + safeWidth).coerceAtMost(cols)
        }

        return inTrack(leftCenter) || inTrack(rightCenter)
    }

    private fun internalDividers(
        direction: FloorLayoutDirection,
        row: Int,
        col: Int,
        rows: Int,
        cols: Int,
        count: Int,
        width: Int,
        edgeInset: Int = 0,
    ): Boolean {
        // ALONG places dividers by column and ACROSS by row.
        val axis = if (direction == FloorLayoutDirection.ALONG) col else row
        val axisSize = if (direction == FloorLayoutDirection.ALONG) cols else rows
        return inDistributedBand(axis, axisSize, count, width, edgeInset)
    }

    // Largest band width not above the requested one that still leaves at least one cell per gap.
    private fun fittedBandWidth(
        axisSize: Int,
        count: Int,
        requestedWidth: Int,
        hasOuterBorder: Boolean,
    ): Int {
        val safeAxis = axisSize.coerceAtLeast(1)
        val safeCount = count.coerceAtLeast(1)
        // For axis 10, count 2, requested 3 with a frame: 3 needs 15 cells and 2 needs 11, so 1 is
        // chosen at 7. If none fits, 1 is still returned.
        val first = requestedWidth.coerceIn(1, safeAxis)
        for (candidate in first downTo 1) {
            val fixed = (if (hasOuterBorder) candidate * 2 else 0) + safeCount + 1
            if (fixed + safeCount * candidate <= safeAxis) return candidate
        }
        return 1
    }

    // Spreads the bands evenly inside the inset range, giving leftover cells to the first gaps.
    private fun inDistributedBand(axis: Int, axisSize: Int, count: Int, width: Int, edgeInset: Int = 0): Boolean {
        if (axisSize <= 0 || count <= 0) return false
        // The inset is capped near half the axis, so the range between start and end is never
        // negative.
        val start = edgeInset.coerceIn(0, maxOf(0, (axisSize - 1) / 2))
        val end = maxOf(start, axisSize - start)
        val available = end - start
        val bandWidth = width.coerceIn(1, maxOf(1, available))
        val occupied = minOf(available, bandWidth * count)
        val freeSpace = maxOf(0, available - occupied)
        // For axis 10, inset 1, two bands of width 1: 6 cells are free, so each of the three gaps
        // is 2, and the bands fall on 3 and 6.
        val baseGap = freeSpace / (count + 1)
        val extraGaps = freeSpace % (count + 1)
        var cursor = start
        repeat(count) { index ->
            cursor += baseGap + if (index < extraGaps) 1 else 0
            val bandEnd = minOf(end, cursor + bandWidth)
            if (axis in cursor..<bandEnd) return true
            cursor = bandEnd
            // Once bands reach the end of the range, later bands are skipped.
            if (cursor >= end) return false
        }
        return false
    }

    /**
     * The block is about 34% of rows by 38% of cols, at least 2 each, and always anchored to the
     * bottom rows. position only moves it horizontally.
     */
    private fun workZone(request: FloorRequest, row: Int, col: Int, rows: Int, cols: Int): Boolean {
        val height = maxOf(2, (rows * 0.34).roundToInt())
        val width = maxOf(2, (cols * 0.38).roundToInt())
        val startRow = maxOf(0, rows - height)
        val startCol = positionStart(cols, width, request.patternPosition)
        return row in startRow..<rows && col in startCol..<minOf(cols, startCol + width)
    }

    private fun safetyBorder(row: Int, col: Int, rows: Int, cols: Int, blockSize: Int): Boolean {
        val edge = minOf(row, rows - 1 - row, col, cols - 1 - col)
        // Only the outer ring can be accented.
        if (edge >= 1) return false
        // Index along the perimeter, clockwise from the top-left corner.
        val perimeterIndex = when {
            row == 0 -> col
            col == cols - 1 -> cols - 1 + row
            row == rows - 1 -> cols + rows - 2 + (cols - 1 - col)
            else -> cols * 2 + rows - 3 + (rows - 1 - row)
        }
        // Dashes of blockSize alternate around the ring, and the one starting at the top-left
        // corner is accented.
        return (perimeterIndex / maxOf(1, blockSize)) % 2 == 0
    }

    /**
     * A width larger than total starts at 0 for every position.
     */
    private fun positionStart(total: Int, width: Int, position: FloorLayoutPosition): Int =
        when (position) {
            FloorLayoutPosition.START -> 0
            FloorLayoutPosition.CENTER -> maxOf(0, (total - width) / 2)
            FloorLayoutPosition.END -> maxOf(0, total - width)
        }
}
