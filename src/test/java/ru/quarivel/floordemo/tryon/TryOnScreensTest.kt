package ru.quarivel.floordemo.tryon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.app.ActivityOptionsCompat
import com.google.ar.core.Pose
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.quarivel.floordemo.TryOnScreen
import ru.quarivel.floordemo.arMeasurement
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.withArMeasurement

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TryOnScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun pickedPhotoShowsTheFloorBetweenCornersThatMoveAndReset() {
        val file = File(compose.activity.cacheDir, "room.png")
        file.outputStream().use {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val launched = mutableListOf<Any?>()
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    launched += input
                    dispatchResult(requestCode, Uri.fromFile(file))
                }
            }
        }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { TryOnScreen(FloorRequest(), onClose = {}) }
        }
        compose.onNodeWithText("Выбрать фотографию").performClick()
        assertEquals(listOf("image/*"), launched)

        val photo = compose.onNodeWithTag("tryOnPhoto")
        fun pixel(x: Float, y: Float): Int {
            compose.waitForIdle()
            val bounds = photo.fetchSemanticsNode().boundsInWindow
            val view = compose.activity.window.decorView
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(screen))
            return screen.getPixel((bounds.left + x * bounds.width).toInt(), (bounds.top + y * bounds.height).toInt())
        }
        // The default corners put the floor on the lower part of the photo only.
        assertEquals(Color.WHITE, pixel(0.5f, 0.3f))
        assertNotEquals(Color.WHITE, pixel(0.5f, 0.8f))
        assertEquals(Color.WHITE, pixel(0.3f, 0.3f))

        photo.performTouchInput { swipe(percentOffset(0.25f, 0.55f), percentOffset(0.1f, 0.1f), 300) }
        assertNotEquals(Color.WHITE, pixel(0.3f, 0.3f))

        compose.onNodeWithText("Сброс").performClick()
        assertEquals(Color.WHITE, pixel(0.3f, 0.3f))
        assertNotEquals(Color.WHITE, pixel(0.5f, 0.8f))

        compose.onNodeWithText("Скрыть").performClick()
        assertEquals(Color.WHITE, pixel(0.5f, 0.8f))
    }
}

class ArMeasurementTest {
    @Test
    fun anchorPosesGiveWidthLengthAndAreaForTheRequest() {
        val corners = listOf(Pose.makeTranslation(0f, 0f, 0f), Pose.makeTranslation(3f, 0f, 0f), Pose.makeTranslation(3f, 0.01f, 4.5f))
        assertNull(arMeasurement(corners.take(2)))

        val measured = arMeasurement(corners)!!
        assertEquals(3.0, measured.widthM, 1e-9)
        assertEquals(4.5, measured.lengthM, 1e-9)
        assertEquals(13.5, measured.areaM2, 1e-9)
        // A fourth corner averages each side with the opposite one.
        assertEquals(4.45, arMeasurement(corners + Pose.makeTranslation(0f, 0f, 4.4f))!!.lengthM, 1e-9)

        val request = FloorRequest().withArMeasurement(measured)
        assertEquals(listOf(3.0, 4.5, 13.5), listOf(request.roomWidthM, request.roomLengthM, request.areaM2))
    }
}
