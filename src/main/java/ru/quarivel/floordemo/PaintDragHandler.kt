/*
 * Turns drag gestures over a horizontally centered, vertically scrolled cell grid into cell
 * updates. Each drag point is mapped to a row and column and handed to updateCustomLayoutCell with
 * a final false. When the drag ends or is cancelled, the request built from paintedRequest is sent
 * once through onRequest.
 */
package ru.quarivel.floordemo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.floor
import ru.quarivel.floordemo.model.FloorColor
import ru.quarivel.floordemo.model.FloorRequest

internal class PaintDragHandler(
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
        detectDragGestures(
            onDragStart = { paintAt(it) },
            onDragEnd = { requestPainted() },
            onDragCancel = { requestPainted() },
            onDrag = { change, _ -> paintAt(change.position) }
        )
    }

    private fun PointerInputScope.paintAt(pos: Offset) {
        val contentWidth = cols * cellPx
        val startX = (size.width - contentWidth) / 2f
        // floor, not toInt truncation, keeps points just left of the grid negative. Example: width
        // 300, cols 4, cellPx 50 gives startX 50, so x 120 is column 1 and x 30 is column -1.
        val col = floor((pos.x - startX) / cellPx).toInt()
        // The scroll offset is added because y is in view space: y 30 with scroll 100 gives
        // floor(130/50), row 2.
        val row = floor((pos.y + customLayoutGridScroll(gridScrollPx)) / cellPx).toInt()

        // Points in the side margins or past the last row or column are dropped without touching
        // the request.
        if (row !in 0 until rows || col !in 0 until cols) return
        updateCustomLayoutCell(
            rows, cols, brushColors, onRequest, paintColor, paintedRequest, row, col, false
        )
    }

    private fun requestPainted() = onRequest(customLayoutPaintedRequest(paintedRequest))
}
