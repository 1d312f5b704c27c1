/*
 * Maps a single tap on the same centered, scrolled grid to a cell and passes it to
 * updateCustomLayoutCell with a final true, where the drag handler passes false. Taps that fall
 * outside the grid do nothing.
 */
package ru.quarivel.floordemo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.floor
import ru.quarivel.floordemo.model.FloorColor
import ru.quarivel.floordemo.model.FloorRequest

internal class TapCellHandler(
    private val cellPx: Float,
    private val cols: Int,
    private val rows: Int,
    private val gridScrollPx: MutableState<Float>,
    private val brushColors: List<FloorColor>,
    private val onRequest: (FloorRequest) -> Unit,
    private val paintColor: MutableState<FloorColor?>,
    private val paintedRequest: MutableState<FloorRequest>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { pos ->
            cellAt(pos)?.let { (row, col) ->
                updateCustomLayoutCell(
                    rows, cols, brushColors, onRequest, paintColor, paintedRequest, row, col, true
                )
            }
        }
    }

    /**
     * Returns row and column, or null outside the grid. Example: width 400, cols 5, cellPx 60
     * gives startX 50, so x 200 is column 2. Scroll 30 and y 100 give floor(130/60), row 2.
     */
    private fun PointerInputScope.cellAt(pos: Offset): Pair<Int, Int>? {
        val contentWidth = cols * cellPx
        val startX = (size.width - contentWidth) / 2f
        val col = floor((pos.x - startX) / cellPx).toInt()
        val row = floor((pos.y + customLayoutGridScroll(gridScrollPx)) / cellPx).toInt()
        return if (row in 0 until rows && col in 0 until cols) row to col else null
    }
}
