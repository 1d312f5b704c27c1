package ru.quarivel.floordemo.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ru.quarivel.floordemo.calc.FloorCalculator
import ru.quarivel.floordemo.calc.QuoteCases
import ru.quarivel.floordemo.delivery.OrderSketchRenderer
import ru.quarivel.floordemo.model.FloorColor
import ru.quarivel.floordemo.model.FloorRequest

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FloorDrawingTest {
    // Drops tiles are tinted to the floor colour, so every painted tile shows its colour's hue.
    private val drops = QuoteCases.product("drops500_gray_5")

    // 112 px a 500 mm tile below 3072 px, i.e. 224 px/m; a pixel is sampled at (x, y) metres.
    private fun paint(request: FloorRequest, widthM: Double = 4.0, lengthM: Double = 3.0): (Double, Double) -> Int {
        val bitmap = FloorPatternFactory.create(RuntimeEnvironment.getApplication(), request.copy(product = drops), widthM, lengthM, 2048)
        return { x, y -> bitmap.getPixel((x * 224).toInt(), (y * 224).toInt()) }
    }

    private fun Int.isRed() = Color.red(this) > Color.green(this) + 50 && Color.red(this) > Color.blue(this) + 50
    private fun Int.isYellow() = Color.red(this) > Color.blue(this) + 80 && Color.green(this) > Color.blue(this) + 60
    private fun Int.isGray() = Color.red(this) > 70 && Math.abs(Color.red(this) - Color.blue(this)) < 30
    private fun Int.isBlack() = Color.red(this) < 70 && Color.blue(this) > Color.red(this)

    @Test
    fun paintsEachRoom() {
        val rectangle = paint(QuoteCases.rectangle, 3.0, 2.0)
        assertTrue(rectangle(0.25, 0.25).isBlack())
        assertTrue(rectangle(2.75, 1.75).isBlack())

        val lShape = paint(QuoteCases.lShapeWithCutout)
        assertTrue(lShape(0.25, 4.75).isBlack())
        assertTrue(lShape(4.75, 4.75).isBlack())
        // The cut-out and the corner outside the L stay unpainted.
        assertEquals(Color.DKGRAY, lShape(1.25, 1.25))
        assertEquals(Color.DKGRAY, lShape(4.5, 1.0))

        // Checker on the inferred 8 × 6 grid: neighbouring tiles differ.
        val area = paint(QuoteCases.areaOnly)
        assertTrue(area(0.25, 0.25).isGray())
        assertTrue(area(0.75, 0.25).isBlack())

        // The editor's room is drawn from its own top-left corner, zone by zone.
        val editor = paint(QuoteCases.editorRoom)
        assertTrue(editor(1.25, 1.25).isBlack())
        assertTrue(editor(3.75, 0.25).isYellow())
        assertTrue(editor(3.25, 1.25).isGray())

        val template = paint(QuoteCases.template)
        assertTrue(template(0.25, 0.25).isBlack())
        assertTrue(template(0.75, 0.75).isGray())
        assertTrue(template(1.25, 1.25).isRed())
    }

    @Test
    fun orderSketchDrawsTheQuotedGrid() {
        val request = QuoteCases.template
        val png = OrderSketchRenderer.createPng(request, FloorCalculator.calculate(request))
        val sketch: Bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        // 8 × 6 cells of 150 px inside a 24 px margin.
        assertEquals(1248 to 948, sketch.width to sketch.height)
        assertEquals(Color.WHITE, sketch.getPixel(5, 5))
        assertEquals(FloorColor.BLACK.rgb, sketch.getPixel(24 + 75, 24 + 75))
        assertEquals(FloorColor.GRAY.rgb, sketch.getPixel(24 + 225, 24 + 225))
        assertEquals(FloorColor.RED.rgb, sketch.getPixel(24 + 375, 24 + 375))
    }
}
