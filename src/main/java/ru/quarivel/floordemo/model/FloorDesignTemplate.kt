/*
 * Holds a fixed floor design as a row-major grid of colour indexes and scales it onto a target
 * grid of any size. The constructor checks that the digit matrix fills width times height, uses
 * only indexes below sourceColorCount and uses every one of them. colorSlot then samples that
 * matrix by nearest cell.
 */
package ru.quarivel.floordemo.model

data class FloorDesignTemplate(
    val id: String,
    val label: String,
    val source: String,
    val category: FloorDesignCategory,
    val width: Int,
    val height: Int,
    val sourceColorCount: Int,
    // Row-major matrix of width * height digits, each a source colour index
    private val encodedSlots: String,
    val popular: Boolean = false,
) {
    init {
        require(width > 0 && height > 0) { "Template dimensions must be positive" }
        require(sourceColorCount in 1..9) { "Template must contain between 1 and 9 source colours" }
        require(encodedSlots.length == width * height) { "Template slot matrix does not match its dimensions" }
        require(encodedSlots.all { it.isDigit() && it.digitToInt() in 0 until sourceColorCount }) {
            "Template slot matrix contains an undeclared colour"
        }
        // Each declared index must appear at least once, so sourceColorCount equals the number of
        // distinct digits in the matrix.
        require((0 until sourceColorCount).all { encodedSlots.contains('0' + it) }) {
            "Template sourceColorCount does not match its slot matrix"
        }
    }

    // Maps a cell of the target grid onto the nearest cell of the template by its centre
    fun colorSlot(row: Int, col: Int, targetRows: Int, targetCols: Int): Int {
        // An empty target grid has no cells to map, so slot 0 is returned.
        if (targetRows <= 0 || targetCols <= 0) return 0
        // Example: with 10 target rows and a 4-row template, row 3 gives (3.5 * 4) / 10 = 1.4,
        // which truncates to source row 1.
        val sourceRow = (((row.coerceIn(0, targetRows - 1) + 0.5) * height) / targetRows)
            .toInt()
            .coerceIn(0, height - 1)
        val sourceCol = (((col.coerceIn(0, targetCols - 1) + 0.5) * width) / targetCols)
            .toInt()
            .coerceIn(0, width - 1)
        return encodedSlots[sourceRow * width + sourceCol].digitToInt()
    }

}
