/*
 * Renders a floor layout as PNG bytes. The grid size comes from the quote, or is inferred from the
 * request's area and the product's coverage pitch when the quote lacks it. Each cell is filled
 * with the request layout color that FloorLayoutEngine picks for that position. Thin grid lines
 * are added only when cells are large enough, a thick border always frames the grid, and the
 * bitmap is compressed and recycled before the bytes are returned.
 */
package ru.quarivel.floordemo.delivery

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import ru.quarivel.floordemo.calc.FloorCalculator
import ru.quarivel.floordemo.model.FloorQuote
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.util.FloorLayoutEngine

object OrderSketchRenderer {
    fun createPng(request: FloorRequest, quote: FloorQuote): ByteArray {
        val (rows, columns) = gridSize(request, quote)
        val margin = 24f
        val maxSide = 1200f
        val ratio = columns.toFloat() / rows.toFloat()
        // The longer side is fixed at 1200 px and the shorter one scales by the ratio, with 72 px
        // as its minimum; e.g. 10 columns by 40 rows gives ratio 0.25, so the grid is 300 by 1200.
        val gridWidth = if (ratio >= 1f) maxSide else max(72f, maxSide * ratio)
        val gridHeight = if (ratio >= 1f) max(72f, maxSide / ratio) else maxSide
        // The extra 48 px is the 24 px margin on each side.
        val bitmap = Bitmap.createBitmap(
            gridWidth.roundToInt() + 48,
            gridHeight.roundToInt() + 48,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        val cellWidth = gridWidth / columns.toFloat()
        val cellHeight = gridHeight / rows.toFloat()
        for (row in 0 until rows) for (column in 0 until columns) {
            val colorIndex = FloorLayoutEngine.colorIndex(request, row, column, rows, columns)
            // The index is clamped into layoutColors, so an out-of-range result falls back to the
            // first or last color.
            fill.color = request.layoutColors[colorIndex.coerceIn(0, request.layoutColors.lastIndex)].rgb
            val left = margin + column * cellWidth
            val top = margin + row * cellHeight
            canvas.drawRect(left, top, margin + (column + 1) * cellWidth, margin + (row + 1) * cellHeight, fill)
        }

        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(105, 32, 36, 39)
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }
        // Inner lines are skipped for small cells; e.g. 500 columns across 1200 px gives 2.4 px
        // cells, so only the border is drawn.
        if (min(cellWidth, cellHeight) >= 3f) {
            for (column in 0..columns) {
                val x = margin + column * cellWidth
                canvas.drawLine(x, margin, x, margin + gridHeight, line)
            }
            for (row in 0..rows) {
                val y = margin + row * cellHeight
                canvas.drawLine(margin, y, margin + gridWidth, y, line)
            }
        }
        line.color = Color.rgb(38, 42, 45)
        line.strokeWidth = 3f
        canvas.drawRect(margin, margin, margin + gridWidth, margin + gridHeight, line)

        return ByteArrayOutputStream().use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                "Не удалось сформировать эскиз раскладки"
            }
            // This is reached only after a successful compress, because check throws first on
            // failure.
            bitmap.recycle()
            output.toByteArray()
        }
    }

    /**
     * Returns rows first, then columns, matching the destructuring in createPng. Before inference
     * the area is raised to at least 0.01.
     */
    private fun gridSize(request: FloorRequest, quote: FloorQuote): Pair<Int, Int> {
        val rows = quote.gridRows
        val columns = quote.gridColumns
        // Quote dimensions are used only when both are present. They are raised to at least 1,
        // which keeps the ratio and cell sizes from dividing by zero.
        if (rows != null && columns != null) return rows.coerceAtLeast(1) to columns.coerceAtLeast(1)
        // inferredGrid yields (columns, rows); swap to (rows, columns)
        val columnsAndRows = FloorCalculator.inferredGrid(
            request.areaM2.coerceAtLeast(0.01),
            request.product.coveragePitchMm
        )
        return columnsAndRows.second to columnsAndRows.first
    }
}
