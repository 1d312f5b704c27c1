package ru.quarivel.floordemo.site

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Needs the stub server: `python3 stubs/server.py` (site.example is stubs/site.py). */
@RunWith(RobolectricTestRunner::class)
class SharedAccountScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun shown(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // Scrolls first: the account screen's lower buttons are below the test window's fold.
    private fun click(text: String) = compose.onAllNodesWithText(text).onLast().performScrollTo().performClick()

    private fun signIn(email: String, password: String) {
        compose.onNodeWithText("Почта").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput(password)
        click("Войти")
    }

    @Test
    fun guestFormShowsSiteMessageAndPasswordRequirements() {
        compose.setContent { SharedAccountScreen(SharedSiteApi(context)) {} }
        signIn("manager@site.example", "wrong")
        shown("Неверная почта или пароль.")

        click("Создать аккаунт покупателя")
        compose.onNodeWithText("Имя").performTextInput("Пётр")
        compose.onNodeWithText("Повторите пароль").performTextInput("wrong")
        click("Зарегистрироваться")
        shown("Требования к паролю")
    }

    @Test
    fun managerSearchesStaffCatalogueAndArchivesProduct() {
        val api = SharedSiteApi(context)
        val title = "Архивная ${System.nanoTime()}"
        runBlocking {
            api.login("manager@site.example", "Manager#2026")
            val file = File(context.cacheDir, "main.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
            api.createProduct(mapOf("title" to title, "price" to "990"), api.staffProducts().getJSONObject("colors"), Uri.fromFile(file))
        }
        compose.setContent { SharedAccountScreen(api) {} }
        compose.onNodeWithText("Менеджер · редактирование").assertExists()
        click("Каталог")
        shown("Metal 500×500 · 7 мм · серый")

        compose.onNodeWithText("Поиск").performTextInput(title)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Metal 500×500 · 7 мм · серый").fetchSemanticsNodes().isEmpty() }
        click("В архив")
        shown("Убрать товар из каталога?")
        compose.onAllNodesWithText("В архив").onLast().performClick()
        shown("Товар скрыт")
        shown("Скрыт из каталога")
    }
}
