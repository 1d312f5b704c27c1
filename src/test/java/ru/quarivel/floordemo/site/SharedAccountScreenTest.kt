/*
 * Drives the site account screen against the stub site server. The first test covers guest sign-in
 * and registration errors. The second has a manager edit, photograph and archive a product, which
 * a view-only manager can then open but not change. The screen runs in a ComponentActivity so the
 * photo picker it starts can be answered through the activity's shadow. Product state is checked
 * by reloading admin data through the same SharedSiteApi the screen uses.
 */
package ru.quarivel.floordemo.site

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Needs the stub server: `python3 stubs/server.py` (site.example is stubs/site.py). */
@RunWith(RobolectricTestRunner::class)
class SharedAccountScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Passes once any node carries this exact text, and fails after 15 s.
     */
    private fun shown(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // Scrolls first: the account screen's lower buttons are below the test window's fold.
    private fun click(text: String) = compose.onAllNodesWithText(text).onLast().performScrollTo().performClick()

    // The product editor is a lazy list: its lower rows exist only once scrolled to.
    private fun editor(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)).let { compose.onAllNodesWithText(text).onLast() }

    /**
     * Writes a fixed set of bytes to a cache file of this name, overwriting any earlier one, and
     * returns its file Uri.
     */
    private fun photo(name: String): Uri = Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) })

    // Answers the editor's photo picker as the system one would, with one or two photos.
    private fun pick(vararg photos: Uri) = shadowOf(compose.activity).receiveResult(
        shadowOf(compose.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
        Intent().setData(photos[0]).apply { photos.getOrNull(1)?.let { clipData = ClipData.newRawUri(null, it) } },
    )

    /**
     * Fills the sign-in form and submits it with the last matching button, scrolled into view.
     */
    private fun signIn(email: String, password: String) {
        compose.onNodeWithText("Почта").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput(password)
        click("Войти")
    }

    @Test
    fun guestFormShowsSiteMessageAndPasswordRequirements() {
        compose.setContent { SharedAccountScreen(SharedSiteApi(context)) {} }
        signIn("manager@site.example", "wrong")
        // A wrong password brings up the site's own message.
        shown("Неверная почта или пароль.")

        click("Создать аккаунт покупателя")
        compose.onNodeWithText("Имя").performTextInput("Пётр")
        compose.onNodeWithText("Повторите пароль").performTextInput("wrong")
        // Registering with just a name and a repeated password brings up the password
        // requirements.
        click("Зарегистрироваться")
        shown("Требования к паролю")
    }

    @Test
    fun managerEditsPhotographsAndArchivesProductThatViewerCanOnlySee() {
        val api = SharedSiteApi(context)
        // nanoTime makes the title differ between runs on the same server, so the search below
        // finds only this product.
        val title = "Архивная ${System.nanoTime()}"
        val id = runBlocking {
            api.login("manager@site.example", "Manager#2026")
            // The product is created through the API with a title, a price, the colours from
            // staffProducts and a main photo. Its id locates it later.
            api.createProduct(mapOf("title" to title, "price" to "990"), api.staffProducts().getJSONObject("colors"), photo("main.png")).getString("id")
        }
        // Reloads from the server on each call, so each check sees the saved state rather than the
        // screen's.
        fun product() = runBlocking { api.loadAdminData().products.first { it.getString("id") == id } }
        compose.setContent { SharedAccountScreen(api) {} }
        // The role label confirms that the screen picked up the session from the login above, with
        // editing rights.
        compose.onNodeWithText("Менеджер · редактирование").assertExists()
        click("Каталог")
        shown("Metal 500×500 · 7 мм · серый")

        compose.onNodeWithText("Поиск").performTextInput(title)
        // The search has taken effect once a known catalogue product disappears.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Metal 500×500 · 7 мм · серый").fetchSemanticsNodes().isEmpty() }
        click(title)
        compose.onNodeWithText("Название").performTextReplacement("$title изменена")
        editor("Сохранить").performClick()
        shown("Товар сохранён")

        click("$title изменена")
        val before = product().getString("image")
        editor("Заменить главное фото").performClick()
        pick(photo("new-main.png"))
        // The editor list composes only rows near its scroll position, so it is scrolled back to
        // its heading before the status text is awaited.
        editor("Редактирование")
        shown("Главное фото заменено")
        assertNotEquals(before, product().getString("image"))
        editor("Добавить в галерею").performClick()
        // The first photo arrives as the result's data and the second as its clip data. Both must
        // land in the gallery.
        pick(photo("first.png"), photo("second.png"))
        editor("Редактирование")
        shown("Фотографии добавлены")
        assertEquals(2, product().getJSONArray("gallery").length())
        editor("Удалить фото").performClick()
        compose.onNodeWithText("Удалить").performClick()
        editor("Редактирование")
        shown("Фотография удалена")
        // One of the two gallery photos is left.
        assertEquals(1, product().getJSONArray("gallery").length())
        click("Закрыть")

        click("В архив")
        shown("Убрать товар из каталога?")
        // The dialog's confirm button has the same text as the row's, so the last matching node is
        // clicked.
        compose.onAllNodesWithText("В архив").onLast().performClick()
        shown("Товар скрыт")
        shown("Скрыт из каталога")

        // A manager who only views opens the same product: nothing in the editor can change it.
        click("Выйти из аккаунта")
        shown("Вы вышли из аккаунта")
        signIn("viewer@site.example", "Viewer#2026")
        shown("Менеджер · просмотр")
        click("Каталог")
        // The viewer still sees the hidden product and its label.
        shown("Скрыт из каталога")
        click("$title изменена")
        // For a viewer the fields are present but disabled.
        compose.onNodeWithText("Название").assertIsNotEnabled()
        editor("Хит").assertIsNotEnabled()
        // Scrolls to the bottom so the lower rows are composed. Only then does the absence of the
        // photo buttons show they are missing altogether.
        editor("Сохранить")
        listOf("Заменить главное фото", "Добавить в галерею", "Удалить фото").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }
}
