/*
 * Drives the calculator's MainActivity through its real screens with Compose test actions and
 * checks what it shows, starts, shares and sends. Most tests follow one path: tap through the five
 * steps to a quote, then act on it. Many of them share show, tap, type and waitFor, which scroll
 * every list until the target node is on screen. Orders and callbacks land as folders under
 * stubs/run/leads written by the stub server, which latestLead reads back. The room-shape editor
 * is run either by feeding a hand-made result into the calculator or by launching the editor's own
 * activity on the intent the calculator started.
 */
package ru.quarivel.floordemo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.quarivel.floordemo.calc.FloorCalculator
import ru.quarivel.floordemo.model.DeliveryOption
import ru.quarivel.floordemo.model.DemoCatalog
import ru.quarivel.floordemo.model.FloorPattern
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.model.RoomType
import ru.quarivel.floordemo.site.SharedSiteApi
import ru.quarivel.floordemo.util.FloorGridGeometry
import ru.quarivel.geometryeditor.BooleanOperation
import ru.quarivel.geometryeditor.GeometryEditorContract
import ru.quarivel.geometryeditor.GeometryEditorPayload
import ru.quarivel.geometryeditor.MmPoint
import ru.quarivel.geometryeditor.RoomDocument
import ru.quarivel.geometryeditor.RoomPart
import ru.quarivel.geometryeditor.RoomTemplate
import ru.quarivel.geometryeditor.templateDocument

/** The calculator through its activity; orders, callbacks and rates need `python3 stubs/server.py`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FloorDemoAppTest {
    /**
     * Starts a fresh MainActivity before each test, so every test begins on the start screen.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun siteCatalogLoaded() {
        // While SharedSiteApi.current is null the safe calls yield null, the comparison is false
        // and the wait goes on; after 20 seconds the test fails before it starts.
        compose.waitUntil(20_000) { SharedSiteApi.current?.catalogStatus?.startsWith("Каталог сайта") == true }
    }

    /**
     * Returns an interaction even when nothing matches, so callers can also assert that a node
     * does not exist.
     */
    private fun show(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Waiting for idle first makes sure the lists from the last recomposition are the ones
        // searched.
        compose.waitForIdle()
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Every scrollable container is tried because the target can sit in any of them; a
        // container without it throws, and runCatching discards that failure.
        lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(matcher) } }
        // A final direct scroll covers nodes in a scrollable parent that offers no scroll-to-node
        // action; a failure is ignored here too.
        return compose.onNode(matcher).also { runCatching { it.performScrollTo() } }
    }

    private fun tap(text: String) = show(hasText(text)).performClick()

    /**
     * Replaces the field's whole text, so an empty string clears it.
     */
    private fun type(field: String, text: String) = show(hasText(field)).performTextReplacement(text)

    /**
     * Matches the whole text unless substring is set, and throws after 20 seconds without a match.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Lead folders are named "<number>-<kind>", and the highest number is taken as the latest. A
     * folder whose prefix is not a number makes toInt throw, and a missing directory fails on the
     * !!.
     */
    private fun latestLead(kind: String): File = File("stubs/run/leads").listFiles()!!
        .filter { it.name.endsWith("-$kind") }.maxBy { it.name.substringBefore('-').toInt() }

    private fun askRates(city: String) {
        type("Город назначения", city)
        // The IME action is sent on the node that now shows the city, which is the filled field;
        // it starts the rate request.
        compose.onNodeWithText(city).performImeAction()
    }

    /**
     * Uses the area-only route: room type, then the typed area, then three further steps to the
     * quote, which is the fifth step.
     */
    private fun toQuote(room: String, area: String) {
        tap("Начать расчёт")
        tap(room)
        tap("Продолжить")
        tap("Только площадь")
        type("Площадь, м²", area)
        repeat(3) { tap("Продолжить") }
        waitFor("Расчёт")
    }

    @Test
    fun fiveStepsLeadToAQuoteThatFollowsTheWaste() {
        tap("Начать расчёт")
        tap("Склад")
        tap("Продолжить")
        type("Ширина, м", "4")
        type("Длина, м", "6")
        show(hasText("Площадь пола: 24 м²")).assertExists()
        tap("Продолжить")
        // The second recommended product for a warehouse, so the test does not depend on what the
        // first card preselects.
        val product = DemoCatalog.recommended(RoomType.WAREHOUSE)[1]
        tap(product.title)
        tap("Продолжить")
        tap("Рамка")
        tap("2")
        tap("Продолжить")
        waitFor("Расчёт")

        // Builds the same request the screens were given, so the expected price comes from the
        // calculator itself rather than a fixed number. The area comes from the grid geometry of
        // the 4 by 6 m room, and the !! asserts that it has one.
        val chosen = FloorRequest(
            roomType = RoomType.WAREHOUSE, product = product, primaryColor = DemoCatalog.defaultFloorColor(product),
            roomWidthM = 4.0, roomLengthM = 6.0, pattern = FloorPattern.BORDER, patternSizeTiles = 2,
        ).let { it.copy(areaM2 = FloorGridGeometry.area(it)!!) }
        val cost = "Стоимость покрытия: ${money(FloorCalculator.calculate(chosen).tileCostRub)}"
        compose.onNodeWithText(cost).assertExists()
        // Three presses up and one down are a net two steps, which the screen must report as a 2%
        // waste allowance.
        repeat(3) { tap("+") }
        tap("−")
        compose.onNodeWithText("Запас на подрезку: 2%").assertExists()
        val withWaste = FloorCalculator.calculate(chosen.copy(wastePercent = 2.0))
        // Without this check a waste that changes no piece count would let the price assertion
        // below pass trivially.
        assertNotEquals(FloorCalculator.calculate(chosen).purchasePieces, withWaste.purchasePieces)
        compose.onNodeWithText("Стоимость покрытия: ${money(withWaste.tileCostRub)}").assertExists()

        tap("Поделиться расчётом")
        // Sharing starts a chooser, and the real send intent with the text rides inside it as
        // EXTRA_INTENT.
        val shared = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Стоимость покрытия: ${money(withWaste.tileCostRub)}"))
    }

    @Test
    fun aTurnOfThePhoneKeepsTheQuote() {
        toQuote("Склад", "24")
        // The Text property is a list of AnnotatedString, and single() also asserts that the node
        // shows exactly one text.
        val cost = show(hasText("Стоимость покрытия", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text]
        // Adding the land qualifier changes the configuration the way a rotation does, and the
        // same cost line must survive it.
        RuntimeEnvironment.setQualifiers("+land")
        show(hasText(cost.single().text)).assertExists()
    }

    @Test
    fun ownDesignIsPaintedCellByCell() {
        tap("Начать расчёт")
        tap("Склад")
        // Goes through the room-size step without entering sizes, and reaches the pattern choice.
        repeat(3) { tap("Продолжить") }
        tap("Свой дизайн")
        show(hasText("Сейчас: Свой дизайн, окрашено 0 плит.")).assertExists()
        // The matcher only scrolls the palette swatch into view; the click is a separate lookup by
        // description.
        show(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription, listOf("Синий")))
        compose.onNodeWithContentDescription("Синий").performClick()
        show(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription, listOf("Сетка своего дизайна")))
            .performTouchInput { click(center) }
        show(hasText("Сейчас: Свой дизайн, окрашено 1 плит.")).assertExists()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun deliveryOptionsForACityAndTheOrderWithItsSketch() {
        // The area is 60 m² rather than 24 so that one carrier's rate request fails, as the note
        // below says.
        toQuote("Склад", "60")
        tap("Рассчитать доставку и оставить заявку")
        askRates("Москва")
        waitFor("Деловые Линии", substring = true)
        // 60 m² of 7 mm tiles is one place of about 600 kg, more than KIT takes.
        compose.onNodeWithText("Не удалось получить тариф: КИТ", substring = true).assertExists()
        // A failed carrier gets an error line, not a card showing its bare name that could be
        // tapped.
        assertTrue(compose.onAllNodesWithText("КИТ").fetchSemanticsNodes().isEmpty())
        tap("Деловые Линии")
        type("Ваше имя", "Иван")
        type("Телефон", "9161234567")
        tap("Отправить заявку")
        waitFor("отправлена менеджеру", substring = true)
        val lead = latestLead("calculation")
        val text = File(lead, "lead.txt").readText()
        assertTrue(text.contains("Город: Москва") && text.contains("Телефон: 79161234567") && text.contains("Транспортная компания: Деловые Линии"))
        // The lead folder must also hold a PNG, the sketch sent with the order.
        assertTrue(lead.listFiles()!!.any { it.name.endsWith(".png") })

        // A city cleared after the rates still sends, as "Не указан".
        type("Город назначения", "")
        tap("Отправить заявку")
        // Waits until a newer lead folder exists, compared with the first one as File objects,
        // before reading it.
        compose.waitUntil(20_000) { latestLead("calculation") != lead }
        assertTrue(File(latestLead("calculation"), "lead.txt").readText().contains("Город: Не указан"))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun anUnknownCityLeavesNoCardsOfTheCityBefore() {
        // First places one order, then asks again for an unknown city. The earlier city's carrier
        // cards and its order confirmation must both be gone.
        toQuote("Склад", "24")
        tap("Рассчитать доставку и оставить заявку")
        askRates("Казань")
        waitFor("Деловые Линии")
        tap("Деловые Линии")
        type("Ваше имя", "Иван")
        type("Телефон", "9161234567")
        tap("Отправить заявку")
        waitFor("отправлена менеджеру", substring = true)
        askRates("Урюпинск")
        waitFor("не найден", substring = true)
        // show returns even without a match, so this assertion really checks that no node with
        // this text exists.
        show(hasText("Деловые Линии")).assertDoesNotExist()
        // The last order's confirmation is not shown under the option chosen next.
        tap("• Выдача со склада по согласованию")
        show(hasText("Отправить заявку")).assertExists()
        // After a new option is chosen the send button is back and the earlier confirmation is no
        // longer shown.
        show(hasText("отправлена менеджеру", substring = true)).assertDoesNotExist()
    }

    @Test
    fun pickupIsOfferedBeforeAnyCityAndGoesWithTheOrder() {
        // The pickup line is tapped without any city entered, and it must appear in the order's
        // text.
        toQuote("Склад", "24")
        tap("Рассчитать доставку и оставить заявку")
        tap("• Выдача со склада по согласованию")
        type("Ваше имя", "Иван")
        type("Телефон", "9161234567")
        tap("Отправить заявку")
        waitFor("отправлена менеджеру", substring = true)
        assertTrue(File(latestLead("calculation"), "lead.txt").readText().contains("Выдача со склада по согласованию"))
    }

    @Test
    fun ratesAnswerForAnEditedCityIsDropped() {
        val quote = FloorCalculator.calculate(FloorRequest(product = DemoCatalog.products.first()))
        // Calls the rate fetch directly rather than through the screen, so the city state can be
        // set to a value other than the one requested.
        val api = SharedSiteApi(compose.activity)
        val city = mutableStateOf("Казань")
        val options = mutableStateOf(emptyList<DeliveryOption>())
        val error = mutableStateOf<String?>(null)
        val loading = mutableStateOf(true)
        // The request is for one city while the state already holds another, so the answer is
        // dropped. Options stay empty, no error is set and loading is still cleared.
        runBlocking { FetchDeliveryRates(api, "Москва", quote, city, options, error, loading)() }
        assertTrue(options.value.isEmpty())
        assertNull(error.value)
        assertFalse(loading.value)

        // Setting loading back to true lets the second call show that it clears the flag again.
        loading.value = true
        // With the requested city equal to the state, the answer is kept and fills the options.
        runBlocking { FetchDeliveryRates(api, "Казань", quote, city, options, error, loading)() }
        assertTrue(options.value.isNotEmpty())
        assertFalse(loading.value)
    }

    @Test
    fun callbackNeedsAFullPhoneThenReachesTheShop() {
        tap("Обратный\nзвонок")
        type("Имя", "Пётр")
        // Five digits fail the phone check, and the form stays open with the prompt to check the
        // number.
        type("Телефон", "12345")
        tap("Заказать звонок")
        waitFor("Проверьте номер телефона")
        type("Телефон", "9161234567")
        tap("Заказать звонок")
        waitFor("отправлена менеджеру", substring = true)
        // Ten digits pass, and the callback lead stores the number with the leading 7.
        assertTrue(File(latestLead("callback"), "lead.txt").readText().contains("Телефон: 79161234567"))
        compose.onNodeWithText("✕").performClick()
        compose.onNodeWithText("Обратный звонок").assertDoesNotExist()
    }

    @Test
    fun accountAndAdminScreensOpenAndClose() {
        // Each screen must return to the start screen, one through sign-out and the other through
        // its close button.
        tap("Личный кабинет · вход / регистрация")
        waitFor("Личный кабинет")
        tap("Выйти")
        waitFor("Начать расчёт")
        tap("Кабинет")
        waitFor("Админ-панель")
        tap("Закрыть")
        waitFor("Начать расчёт")
    }

    @Test
    fun editedRoomComesBackIntoTheArea() {
        tap("Начать расчёт")
        tap("Продолжить")
        tap("Своя форма")
        tap("Изменить форму и зоны")
        // Robolectric records the activity started for a result without running it, and the test
        // inspects its intent.
        val started = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(ru.quarivel.geometryeditor.MainActivity::class.java.name, started.component!!.className)
        val input = started.getSerializableExtra(GeometryEditorContract.EXTRA_INPUT) as GeometryEditorPayload
        // The calculator hands the editor its current room; the third vertex of the default shape
        // is checked.
        assertEquals(MmPoint(5000.0, 7000.0), input.document.base[2])

        // An L shape whose area is 6×3 m plus 3×2 m, that is 18 + 6 = 24 m², which the area line
        // must show once the result comes back.
        val lShape = RoomDocument(
            base = listOf(MmPoint(0.0, 0.0), MmPoint(6000.0, 0.0), MmPoint(6000.0, 3000.0), MmPoint(3000.0, 3000.0), MmPoint(3000.0, 5000.0), MmPoint(0.0, 5000.0))
        )
        shadowOf(compose.activity).receiveResult(
            started, Activity.RESULT_OK, Intent().putExtra(GeometryEditorContract.EXTRA_RESULT, GeometryEditorPayload(lShape)),
        )
        waitFor("Площадь пола: 24 м²")
    }

    /**
     * Opens the editor from the area step and returns the recorded intent without launching the
     * editor.
     */
    private fun startEditor(): Intent {
        tap("Начать расчёт")
        tap("Продолжить")
        tap("Своя форма")
        tap("Изменить форму и зоны")
        return shadowOf(compose.activity).nextStartedActivityForResult.intent
    }

    /** Runs the room-shape editor on [input], taps [labels] and "Сохранить"; its result. */
    private fun editorSaves(input: Intent, vararg labels: String): Intent {
        // Runs the real editor activity on that intent, so its own screens answer the taps.
        val editor = ActivityScenario.launchActivityForResult<ru.quarivel.geometryeditor.MainActivity>(input)
        (labels.toList() + "Сохранить").forEach(::tap)
        // The result is read before the scenario is closed, which destroys the editor.
        return editor.result.resultData.also { editor.close() }
    }

    @Test
    fun rectangleZonesReachTheCalculatorAndTheReopenedEditor() {
        val started = startEditor()
        val saved = editorSaves(started, "Зоны", "Прямоугольники", "+", "+")
        shadowOf(compose.activity).receiveResult(started, Activity.RESULT_OK, saved)
        tap("Изменить форму и зоны")
        // Reopening and saving with no taps must give back an equal document, so the zones
        // survived the round trip through the calculator.
        val reopened = editorSaves(shadowOf(compose.activity).nextStartedActivityForResult.intent)
        assertEquals(saved.getSerializableExtra(GeometryEditorContract.EXTRA_RESULT), reopened.getSerializableExtra(GeometryEditorContract.EXTRA_RESULT))
        // Two steps forward from the area step reach the zone-by-zone colour step.
        repeat(2) { tap("Продолжить") }
        waitFor("Зона 1 из 3")
    }

    @Test
    fun stripsOnTheWallsOfANotchDoNotOverlap() {
        val started = startEditor()
        // The editor's U-shape template replaces the input the calculator sent.
        val uShape = GeometryEditorPayload(templateDocument(RoomTemplate.U_SHAPE))
        val saved = editorSaves(Intent(started).putExtra(GeometryEditorContract.EXTRA_INPUT, uShape), "Зоны", "Прямоугольники", "+", "+")
        shadowOf(compose.activity).receiveResult(started, Activity.RESULT_OK, saved)
        repeat(2) { tap("Продолжить") }
        waitFor("Зона 1 из 3")
        // The middle strip is only the floor below the notch, so a tap there is zone 2.
        show(hasContentDescription("Предпросмотр покрытия")).performTouchInput { click(percentOffset(0.5f, 0.8f)) }
        show(hasText("Зона 2 из 3")).assertExists()
    }

    @Test
    fun roomsOfAnLShapedRoomArePricedAsZones() {
        val started = startEditor()
        // The room is a 6000×3000 mm base with a 3000×2000 mm polygon added beneath its left half;
        // dividing it into zones by room gives two zones.
        val lShape = RoomDocument(
            base = listOf(MmPoint(0.0, 0.0), MmPoint(6000.0, 0.0), MmPoint(6000.0, 3000.0), MmPoint(0.0, 3000.0)),
            parts = listOf(RoomPart.Polygon(1, listOf(MmPoint(0.0, 3000.0), MmPoint(3000.0, 3000.0), MmPoint(3000.0, 5000.0), MmPoint(0.0, 5000.0)), BooleanOperation.ADD)),
        )
        val saved = editorSaves(Intent(started).putExtra(GeometryEditorContract.EXTRA_INPUT, GeometryEditorPayload(lShape)), "Зоны", "По помещениям")
        shadowOf(compose.activity).receiveResult(started, Activity.RESULT_OK, saved)
        repeat(2) { tap("Продолжить") }
        waitFor("Зона 1 из 2")
        // The blue swatch is chosen while zone 1 is selected, so only that zone changes colour.
        show(hasContentDescription("Синий")).performClick()
        tap("Продолжить")
        waitFor("Синий: ", substring = true)
        waitFor("Чёрный: ", substring = true) // zone 2 keeps its colour
    }

    /**
     * Waits for idle so the drawn window matches the latest composition.
     */
    private fun screen(): Bitmap {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun themeSwitchRepaintsTheBackground() {
        // The pixel two in from the bottom-right corner is taken as background, outside the
        // content.
        fun corner() = screen().let { it.getPixel(it.width - 2, it.height - 2) }
        assertEquals(0xFF121212.toInt(), corner())
        // Several nodes carry this description, and the first is clicked.
        compose.onAllNodesWithContentDescription("Сменить тему")[0].performClick()
        assertEquals(0xFFF6F4F1.toInt(), corner())
    }

    @Test
    fun photoTryOnLaysTheFloorBetweenCornersThatMoveAndReset() {
        // A white 300×200 PNG in the cache directory stands in for a photo, so any non-white pixel
        // comes from the drawn floor.
        val photoFile = File(compose.activity.cacheDir, "room.png")
        photoFile.outputStream().use {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        toQuote("Склад", "24")
        tap("Примерить")
        tap("Выбрать фотографию")
        val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // The picker's result is delivered by hand as a file URI.
        shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photoFile)))

        val photo = compose.onNodeWithTag("tryOnPhoto")
        // Maps fractions of the photo's bounds in the window to a pixel of a fresh screenshot.
        fun pixel(x: Float, y: Float): Int {
            val bounds = photo.fetchSemanticsNode().boundsInWindow
            return screen().getPixel((bounds.left + x * bounds.width).toInt(), (bounds.top + y * bounds.height).toInt())
        }
        // The default corners put the floor on the lower part of the photo only.
        assertEquals(Color.WHITE, pixel(0.3f, 0.3f))
        assertNotEquals(Color.WHITE, pixel(0.5f, 0.8f))
        // Dragging from 25%/55% to 10%/10% moves a corner up and to the left, so the floor now
        // covers the point at 30%/30%.
        photo.performTouchInput { swipe(percentOffset(0.25f, 0.55f), percentOffset(0.1f, 0.1f), 300) }
        assertNotEquals(Color.WHITE, pixel(0.3f, 0.3f))
        // Reset puts the default corners back, and hiding removes the floor from the photo
        // entirely.
        tap("Сброс")
        assertEquals(Color.WHITE, pixel(0.3f, 0.3f))
        tap("Скрыть")
        assertEquals(Color.WHITE, pixel(0.5f, 0.8f))
    }

    @Test
    fun backClosesTheTryOnAndKeepsTheQuoteStep() {
        toQuote("Склад", "24")
        tap("Примерить")
        waitFor("Примерка покрытия")
        // Back is sent through the dispatcher on the UI thread. It must close only the try-on and
        // leave the quote step shown.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Шаг 5 из 5", substring = true)
        compose.onNodeWithText("Примерка покрытия").assertDoesNotExist()
    }

    @Test
    fun aCameraPhotoShowsUprightByItsExifOrientation() {
        val photoFile = File(compose.activity.cacheDir, "shot.jpg")
        photoFile.outputStream().use {
            // The JPEG is 400 wide and 300 high. EXIF says rotate 90°, so shown upright it is 300
            // wide by 400 high, a width-to-height ratio of 0.75.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The orientation is written into the saved file after the JPEG is encoded, and
        // saveAttributes rewrites the file with it.
        ExifInterface(photoFile).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        toQuote("Склад", "24")
        tap("Примерить")
        tap("Выбрать фотографию")
        val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
        shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photoFile)))
        val bounds = compose.onNodeWithTag("tryOnPhoto").fetchSemanticsNode().boundsInWindow
        assertEquals(0.75f, bounds.width / bounds.height, 0.01f)
    }

    @Test
    fun arMeasuringAsksForTheCameraThenSaysArCoreCannotRunHere() {
        tap("Начать расчёт")
        tap("Склад")
        tap("Продолжить")
        tap("Открыть камеру")
        tap("Разрешить камеру")
        // The request must name the camera permission and nothing else.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The permission result is delivered by hand after the grant, as the system would deliver
        // it. The screen must then report that AR measuring is unavailable here.
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("AR-замер недоступен", substring = true)
    }
}
