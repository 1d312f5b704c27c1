/*
 * Drives the admin panel composable end to end against a running stub server, both through its UI
 * and through a separate AdminApi client that prepares server state or reads it back. The panel
 * and the client share the signed-in session. Tests that call api.login before setContent open
 * straight on the panel, while the first test signs in through the form. The helpers poll the
 * semantics tree for up to 15 seconds because each screen change waits on a network reply.
 * Product, promotion and user names are built by unique and then used to pick out the test's own
 * rows.
 */
package ru.quarivel.floordemo.admin

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

// Needs the stub admin server: python3 stubs/server.py (plain HTTP on 127.0.0.1:8480).
@RunWith(RobolectricTestRunner::class)
class AdminPanelScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A login made through this client is saved where the panel finds it when it opens.
     */
    private val api = AdminApi(context)

    /**
     * Passes once any node, visible or not, carries exactly this text. Otherwise waitUntil throws
     * after 15 s and the test fails.
     */
    private fun waitForText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    // Scrolls the tab's list to the text once its data has loaded.
    private fun scrollTo(node: SemanticsMatcher) = rule.waitUntil(15_000) {
        // onNode throws while there is no single scrollable list or the target row has not loaded
        // yet. Each failure is swallowed and the scroll is retried until it succeeds or the 15 s
        // run out.
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(node) }.isSuccess
    }

    private fun scrollTo(text: String) = scrollTo(hasText(text))

    @Test
    fun adminSignsInChangesStockAndManagesProductsAndPromotions() {
        rule.setContent { AdminPanelScreen(onClose = {}) }
        rule.onNodeWithText("Адрес сервера").performTextInput(ADMIN_URL)
        rule.onNodeWithText("Логин").performTextInput(ADMIN_LOGIN)
        rule.onNodeWithText("Пароль").performTextInput(ADMIN_PASSWORD)
        rule.onNodeWithText("Войти").performClick()
        // The warehouse name appears only after sign-in has succeeded and the panel has loaded its
        // data.
        waitForText("Склад Москва")

        val name = unique("Плитка ")
        // Tabs are scrolled into view before each click, since they may lie beyond the visible
        // width of the tab row.
        rule.onNodeWithText("Товары").performScrollTo().performClick()
        rule.onNodeWithText("Добавить товар").performClick()
        rule.onNodeWithText("Артикул").performTextInput(unique("SKU-"))
        rule.onNodeWithText("Название").performTextInput(name)
        rule.onNodeWithText("Фактура").performScrollTo().performTextInput("Монетка")
        rule.onNodeWithText("Цвет").performScrollTo().performTextInput("серый")
        // The price field exists only after a price row has been added.
        rule.onNodeWithText("+ Добавить цену").performScrollTo().performClick()
        rule.onNodeWithText("₽ за м²").performScrollTo().performTextInput("1450")
        rule.onNodeWithText("Сохранить товар").performScrollTo().performClick()
        waitForText("Товар сохранён")

        rule.onNodeWithText("Остатки").performScrollTo().performClick()
        // Waits until the new product shows up in the stock list, which loads after the tab
        // switch.
        scrollTo(name)
        rule.onNodeWithText(name).performClick()
        // These fields come prefilled with the current values, so they are replaced rather than
        // typed into. 12 in stock with 2 reserved should read back as 10 available.
        rule.onNodeWithText("Количество, шт").performTextReplacement("12")
        rule.onNodeWithText("В резерве, шт").performTextReplacement("2")
        rule.onNodeWithText("Причина").performTextInput("приход")
        rule.onNodeWithText("Сохранить остаток").performScrollTo().performClick()
        waitForText("Остаток сохранён")
        // Saving reloads the list, so the row is scrolled to again before its summary is checked.
        scrollTo(name)
        waitForText("12 шт · резерв 2 · доступно 10")

        rule.onNodeWithText("Товары").performScrollTo().performClick()
        // Every product row has its own archive button. Requiring a sibling with this product's
        // name picks the one in the test's row.
        val archive = hasText("В архив") and hasAnySibling(hasText(name))
        scrollTo(archive)
        rule.onNode(archive).performClick()
        rule.onNodeWithText("Подтвердить").performClick()
        waitForText("Товар перемещён в архив")
        // single fails if no product or more than one product carries the name. So this also
        // checks that the product was archived, not duplicated or removed.
        assertFalse(runBlocking { api.products(true) }.single { it.name == name }.active)

        val title = unique("Весна ")
        rule.onNodeWithText("Акции").performScrollTo().performClick()
        rule.onNodeWithText("Добавить акцию").performClick()
        rule.onNodeWithText("Название").performTextInput(title)
        rule.onNodeWithText("Значение").performScrollTo().performTextInput("10")
        rule.onNodeWithText("Сохранить акцию").performScrollTo().performClick()
        waitForText("Акция сохранена")
        // The same sibling rule picks this promotion's finish button out of all the rows.
        val finish = hasText("Завершить") and hasAnySibling(hasText(title))
        scrollTo(finish)
        rule.onNode(finish).performClick()
        rule.onNodeWithText("Завершить акцию").performClick()
        waitForText("Акция завершена")
        assertFalse(runBlocking { api.promotions(true) }.single { it.title == title }.active)
    }

    @Test
    fun staleStockVersionShowsTheServersMessage() {
        val name = unique("Остаток ")
        // Sets up a product with 4 pieces in the first warehouse through the client. The returned
        // stock carries the version the panel will load.
        val (warehouse, product, stock) = runBlocking {
            api.login(ADMIN_URL, ADMIN_LOGIN, ADMIN_PASSWORD)
            val warehouse = api.warehouses().first()
            val product = api.createProduct(sampleProduct(name))
            Triple(warehouse, product, api.setStock(warehouse.id, product.id, 4, 0, 0, "приход"))
        }
        // The panel opens on the session saved by the login above.
        rule.setContent { AdminPanelScreen(onClose = {}) }
        // No tab is chosen, so this relies on the panel opening on a list that already shows the
        // product.
        scrollTo(name)
        rule.onNodeWithText(name).performClick()
        // Changes the stock on the server after the panel has opened the row. The server moves
        // from version 1 to 2 while the panel still holds 1.
        runBlocking { api.setStock(warehouse.id, product.id, 7, 0, stock.version, "продажа") }
        rule.onNodeWithText("Количество, шт").performTextReplacement("3")
        rule.onNodeWithText("Сохранить остаток").performScrollTo().performClick()
        // Saving with the old version must be refused, and the panel shows the server's text with
        // both versions.
        waitForText("Остаток уже изменили: на сервере версия 2, у вас 1. Обновите данные и повторите.")
    }

    @Test
    fun adminAddsUserExportsAuditAndSignsOut() {
        runBlocking { api.login(ADMIN_URL, ADMIN_LOGIN, ADMIN_PASSWORD) }
        rule.setContent { AdminPanelScreen(onClose = {}) }
        val username = unique("olga")
        rule.onNodeWithText("Сотрудники").performScrollTo().performClick()
        rule.onNodeWithText("Добавить сотрудника").performClick()
        rule.onNodeWithText("Логин").performTextInput(username)
        rule.onNodeWithText("Имя").performTextInput("Ольга")
        rule.onNodeWithText("Пароль").performScrollTo().performTextInput("olga-pass-1")
        rule.onNodeWithText("Сохранить сотрудника").performScrollTo().performClick()
        waitForText("Сотрудник сохранён")
        // The form sets no role, so the new employee is expected to get manager by default.
        assertEquals("manager", runBlocking { api.users() }.single { it.username == username }.role)

        rule.onNodeWithText("История").performScrollTo().performClick()
        // The creation just made must appear as an entry in the history.
        waitForText("Новый сотрудник")
        rule.onNodeWithText("Выгрузить CSV").performClick()
        waitForText("Отчёт подготовлен")
        // Sharing starts a chooser. Its EXTRA_INTENT is the share intent, whose EXTRA_STREAM holds
        // the file's content Uri.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        // The class-less getParcelableExtra overload is deprecated from API 33, so its warning is
        // suppressed here.
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://ru.quarivel.floordemo.fileprovider/exports/audit.csv", shared.toString())
        // The content Uri maps to this file under the cache directory, so the export is read
        // straight from disk.
        val csv = File(context.cacheDir, "exports/audit.csv").readText()
        assertTrue(csv.contains("user.create") && csv.contains(username))

        rule.onNodeWithText("Выйти").performClick()
        waitForText("Вход для сотрудников")
        // A new client that finds no session shows that signing out cleared the stored session,
        // not only the panel's state.
        assertNull(AdminApi(context).restoredSession())
    }
}
