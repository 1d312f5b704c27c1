/*
 * Launches each app's launcher activity under Robolectric and waits up to 10 seconds for its first
 * screen, recognised by a piece of text on it. It then writes two files per app into target/start:
 * NAME.txt with the whole unmerged semantics tree and NAME.png with the window drawn at 400×800
 * dp. The compose rule starts no activity of its own. It only attaches to the one that
 * ActivityScenario launches, so both tests share a single private start routine.
 */
package ru.quarivel

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: each program's activity as its launcher starts it, its first screen found,
 * and target/start/NAME.png and NAME.txt (the screen and the texts it shows) left for a person.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun floordemo() = start(ru.quarivel.floordemo.MainActivity::class.java, "floordemo", "Начать расчёт")

    @Test
    fun geometryeditor() = start(ru.quarivel.geometryeditor.MainActivity::class.java, "geometryeditor", "Сохранить")

    private fun <A : Activity> start(activity: Class<A>, name: String, firstScreenText: String) {
        // use closes the scenario, and so destroys the activity, once both files are written or a
        // wait fails.
        ActivityScenario.launch(activity).use { scenario ->
            compose.waitUntil(10_000) {
                // A substring match, so a button or heading that only contains the text is enough.
                compose.onAllNodesWithText(firstScreenText, substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            val out = File("target/start").apply { mkdirs() }
            // Int.MAX_VALUE as the depth prints every level of the tree, not a truncated top.
            File(out, "$name.txt").writeText(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
            scenario.onActivity {
                // Drawing the decor view captures the whole window, including anything outside the
                // Compose content.
                val view = it.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(out, "$name.png").outputStream().use { png -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, png) }
            }
        }
    }
}
