/*
 * Drives SharedSiteApi against the stub site at site.example through sign-up, mail confirmation,
 * sign-in, password reset and sign-out, staff product editing with photos, catalogue refresh, a
 * rejected token and delivery rates. Mail links are read from the log the stub writes and are then
 * requested with a separate bare OkHttpClient, which plays the user's browser. The session lives
 * in the "quarivel_site" shared preferences, so a second SharedSiteApi on the same context shows
 * what the first one stored. Unique emails and titles come from System.nanoTime, because the stub
 * keeps its data between runs.
 */
package ru.quarivel.floordemo.site

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.UnknownHostException
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.quarivel.floordemo.calc.FloorCalculator
import ru.quarivel.floordemo.model.DemoCatalog
import ru.quarivel.floordemo.model.FloorColor
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.refreshSite

/** Needs the stub server: `python3 stubs/server.py` (site.example is stubs/site.py). */
@RunWith(RobolectricTestRunner::class)
class SharedSiteApiTest {
    /**
     * The Robolectric application context; every SharedSiteApi built from it reads and writes the
     * same stored session.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This client carries no session of its own. It opens mail links, posts the reset form and
     * reads the catalogue directly, the way a browser would.
     */
    private val web = OkHttpClient()

    /**
     * Searches the whole mail log for a "Кому: <email>" line followed, across newlines and
     * non-greedily, by the first site.example link. It returns the link from the last match, so
     * the newest letter to that address wins. Regex.escape keeps the dots in the address literal,
     * and if no letter matches, last() throws NoSuchElementException.
     */
    private fun mailLink(email: String): String =
        Regex("Кому: ${Regex.escape(email)}\n[\\s\\S]*?(https://site\\.example/\\S+)")
            .findAll(File("stubs/run/site_mail.txt").readText()).last().groupValues[1]

    /**
     * Writes fixed Base64-decoded bytes to photo.png in the cache dir and returns a file Uri.
     * Every call overwrites the same file and returns an equal Uri.
     */
    private fun photo(): Uri {
        val file = File(context.cacheDir, "photo.png")
        file.writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="))
        return Uri.fromFile(file)
    }

    /**
     * Runs the suspend block to completion and returns the message of whatever it threw, or null
     * if it succeeded.
     */
    private fun error(block: suspend () -> Unit): String? = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test
    fun buyerRegistersConfirmsSignsInStaysSignedInResetsPasswordAndSignsOut() = runBlocking {
        val email = "buyer${System.nanoTime()}@example.ru"
        val api = SharedSiteApi(context)
        // Registration returns text that names the address, but it does not sign in, so profile
        // stays null.
        assertTrue(api.register("Пётр", email, "Floor2026a", "Floor2026a").contains(email))
        assertNull(api.profile)
        // Not confirmed yet: the site refuses the sign-in with its own text.
        assertEquals("Почта не подтверждена. Перейдите по ссылке из письма или отправьте его ещё раз.", error { api.login(email, "Floor2026a") })
        // Opening the confirmation link from the newest letter confirms the address on the stub,
        // and only after that does the same login succeed.
        web.newCall(Request.Builder().url(mailLink(email)).build()).execute().use { assertEquals(200, it.code) }
        api.login(email, "Floor2026a")
        assertEquals("buyer", api.profile?.optString("role"))
        assertFalse(api.isStaff)

        // This fresh instance must pick up the token from storage. checkProfile then loads the
        // profile from the site again.
        val restarted = SharedSiteApi(context)
        assertEquals(api.token, restarted.token)
        restarted.checkProfile()
        assertEquals(email, restarted.profile?.optString("email"))

        restarted.requestPasswordReset(email)
        // The newest letter to this address is now the reset letter, and its link carries the
        // token as a query parameter. The form is posted directly to the site.
        val token = Uri.parse(mailLink(email)).getQueryParameter("token")!!
        val form = FormBody.Builder().add("token", token).add("password", "Newfloor2027").add("password_confirmation", "Newfloor2027").build()
        web.newCall(Request.Builder().url("https://site.example/reset-password").post(form).build()).execute().use { assertEquals(200, it.code) }
        restarted.login(email, "Newfloor2027")

        // logout clears the token in memory and also the stored profile, as the fresh instance
        // below shows.
        restarted.logout()
        assertNull(restarted.token)
        assertNull(SharedSiteApi(context).profile)
    }

    @Test
    fun managerEditsProductWithPhotos() = runBlocking {
        val api = SharedSiteApi(context)
        // An account the stub provides, which must come back as staff with edit rights.
        api.login("manager@site.example", "Manager#2026")
        assertTrue(api.isStaff && api.canEdit)
        // The colors object from staffProducts is passed unchanged to both createProduct and
        // saveProduct.
        val colors = api.staffProducts().getJSONObject("colors")
        val fields = mapOf("title" to "Тест ${System.nanoTime()}", "price" to "1500.0", "size" to "250x250", "pieces_per_pack" to "", "color" to "Синий")
        val id = api.createProduct(fields, colors, photo()).getString("id")
        // Reloads the admin data and picks this product by id, so the checks below read what the
        // site stored.
        fun product() = runBlocking { api.loadAdminData().products.first { it.getString("id") == id } }

        // Map plus pair replaces title and adds sale_percent, while the other fields are sent as
        // before.
        api.saveProduct(id, fields + ("title" to "Тест изменён $id") + ("sale_percent" to "10"), colors)
        // The main image is captured before the upload so the check below can see that it changed.
        val before = product().getString("image")
        api.uploadPhotos(id, listOf(photo()), true)
        api.uploadGallery(id, listOf(photo(), photo()))
        // Two gallery photos went up, and deleting index 0 must leave exactly one. deleteGallery
        // returns the refreshed admin data.
        assertEquals(1, api.deleteGallery(id, 0).products.first { it.getString("id") == id }.getJSONArray("gallery").length())
        with(product()) {
            assertEquals("Тест изменён $id", getString("title"))
            assertEquals(10, getInt("sale_percent"))
            assertNotEquals(before, getString("image"))
        }
    }

    @Test
    fun catalogueIsTheSitesAfterRefreshAndTheBundledOneWhenTheSiteIsUnreachable() = runBlocking {
        // Resetting first means that a catalogue left over from another test cannot pass the
        // checks below.
        DemoCatalog.resetToBundled()
        val bundled = DemoCatalog.products
        val api = SharedSiteApi(context)
        refreshSite(api)
        // Reads the site's catalogue directly, and the refreshed ids must match its rows in the
        // same order.
        val rows = JSONObject(web.newCall(Request.Builder().url("https://site.example/api/mobile/catalog").build()).execute().body.string()).getJSONArray("data")
        assertEquals((0 until rows.length()).map { rows.getJSONObject(it).getString("id") }, DemoCatalog.products.map { it.id })
        val gray = DemoCatalog.products.first { it.id == "site-metal500-gray-7" }
        assertEquals(FloorColor.GRAY, gray.serverColor)
        assertEquals("metal500-7", gray.pricingFamilyId)
        assertTrue(gray.imageUrl!!.startsWith("https://site.example/storage/"))
        assertTrue(api.catalogStatus.startsWith("Каталог сайта"))

        // Reflection swaps the private client for one whose DNS lookup always throws. The site
        // becomes unreachable while the stub keeps running, and refresh must then fall back to the
        // bundled list even though it just held the site's.
        SharedSiteApi::class.java.getDeclaredField("client").apply { isAccessible = true }
            .set(api, OkHttpClient.Builder().dns { throw UnknownHostException(it) }.build())
        refreshSite(api)
        assertEquals(bundled, DemoCatalog.products)
        assertTrue(api.catalogStatus.contains("встроенный каталог"))
    }

    @Test
    fun rejectedTokenClearsTheSession() {
        // commit writes synchronously, so the constructor below already sees a token the stub does
        // not know and a manager profile.
        context.getSharedPreferences("quarivel_site", Context.MODE_PRIVATE).edit()
            .putString("token", "expired").putString("profile", JSONObject().put("role", "manager").toString()).commit()
        val api = SharedSiteApi(context)
        // Staff status comes from the stored role alone, before any request.
        assertTrue(api.isStaff)
        // When the site rejects the token, checkProfile throws this text and wipes both the token
        // and the stored profile.
        assertEquals("Сессия истекла. Войдите в аккаунт снова.", error { api.checkProfile() })
        assertNull(api.token)
        assertNull(SharedSiteApi(context).profile)
    }

    @Test
    fun deliveryRatesComeSorted() = runBlocking {
        val api = SharedSiteApi(context)
        // Uses a default request, and the options must already arrive in ascending price order.
        val small = api.deliveryRates("Казань", FloorCalculator.calculate(FloorRequest()))
        assertEquals(small.options.sortedBy { it.priceRub }, small.options)
    }
}
