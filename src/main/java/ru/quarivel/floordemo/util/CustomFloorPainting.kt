/*
 * Turns a floor request's generated layout into an editable per-cell custom layout and applies
 * single-cell repaints. prepare asks the layout engine which layout color each cell of a rows by
 * cols grid gets and stores it under the engine's cell key. paint then adds or replaces one cell
 * in that map. availableColors supplies the extra palette colors, limited to catalog products in
 * the request's pricing family.
 */
package ru.quarivel.floordemo.util

import ru.quarivel.floordemo.model.DemoCatalog
import ru.quarivel.floordemo.model.FloorColor
import ru.quarivel.floordemo.model.FloorPattern
import ru.quarivel.floordemo.model.FloorRequest

object CustomFloorPainting {

    /**
     * A color is offered when some product in the same pricing family either has it as server
     * color, or has no server color and a catalog color equal to the one mapped from it. Order
     * follows FloorColor.entries.
     */
    fun availableColors(request: FloorRequest): List<FloorColor> = FloorColor.entries.filter { color ->
        DemoCatalog.products.any { product ->
            product.pricingFamilyId == request.product.pricingFamilyId &&
                (product.serverColor == color || (product.serverColor == null && product.catalogColor == DemoCatalog.catalogColorFor(color)))
        }
    }

    fun prepare(request: FloorRequest, rows: Int, cols: Int): FloorRequest {
        // Layout colors come first; distinct keeps the first occurrence, so available colors only
        // append ones not already present.
        val colors = (request.layoutColors + availableColors(request)).distinct()
        // The engine's color index is used directly on layoutColors, so it must fall inside that
        // list or the lookup throws.
        val cells = buildMap {
            repeat(rows) { row ->
                repeat(cols) { col ->
                    put(
                        FloorLayoutEngine.cellKey(row, col),
                        request.layoutColors[FloorLayoutEngine.colorIndex(request, row, col, rows, cols)],
                    )
                }
            }
        }
        // Secondary and tertiary cell sets are cleared because the layout becomes a plain per-cell
        // custom map.
        return request.copy(
            pattern = FloorPattern.CUSTOM,
            customSecondaryCells = emptySet(),
            customTertiaryCells = emptySet(),
            customColors = colors,
            customCells = cells,
        )
    }

    /**
     * Adding a pair to the map replaces any earlier color for the same cell key. The palette is
     * rebuilt from layoutColors plus the painted color.
     */
    fun paint(request: FloorRequest, row: Int, col: Int, color: FloorColor): FloorRequest = request.copy(
        customColors = (request.layoutColors + color).distinct(),
        customCells = request.customCells + (FloorLayoutEngine.cellKey(row, col) to color),
    )
}
