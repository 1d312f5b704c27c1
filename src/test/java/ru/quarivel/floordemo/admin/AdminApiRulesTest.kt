/*
 * Checks two rules of the admin client against the stub admin server. Each test starts from a
 * fresh sign-in, which leaves tokens in the "quarivel_admin" preferences. The first test spoils
 * the stored access token and checks that a second client built on the same context refreshes it
 * and stores the result. The second test checks that a blank new password is left out of a user
 * update. The top-level helpers unique and sampleProduct are internal, so other tests in this
 * package can use them too.
 */
package ru.quarivel.floordemo.admin

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

// Needs the stub admin server: python3 stubs/server.py (plain HTTP on 127.0.0.1:8480).
internal const val ADMIN_URL = "http://127.0.0.1:8480"
internal const val ADMIN_LOGIN = "admin"
internal const val ADMIN_PASSWORD = "floor-admin-2024"

/**
 * Eight characters of a random UUID keep names from colliding with those left by earlier runs
 * against the same stub.
 */
internal fun unique(prefix: String) = prefix + UUID.randomUUID().toString().take(8)

/**
 * One price tier starting at 0 m², so any area is priced at 1500 per m².
 */
internal fun sampleProduct(name: String) = AdminProduct(
    "", unique("SKU-"), name, "", 500, 5.0, "Монетка", "серый", "Открытый замок", 4, 1.2, 0.00125,
    null, null, true, 1, listOf(AdminPriceTier(minAreaM2 = 0.0, priceRubM2 = 1500.0)),
)

@RunWith(RobolectricTestRunner::class)
class AdminApiRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val api = AdminApi(context)

    @Before
    fun signIn() {
        // Blocks until the login finishes, so each test starts with a stored session.
        runBlocking { api.login(ADMIN_URL, ADMIN_LOGIN, ADMIN_PASSWORD) }
    }

    @Test
    fun rejectedAccessTokenIsRefreshedAndTheRequestRepeated() = runBlocking {
        val preferences = context.getSharedPreferences("quarivel_admin", Context.MODE_PRIVATE)
        val oldRefresh = preferences.getString("refresh_token", null)
        // commit writes synchronously, so the client built next reads the spoiled token.
        preferences.edit().putString("access_token", "expired").commit()
        // A new client restores the stored session, as the panel does when it opens again.
        val restored = AdminApi(context)
        assertEquals(ADMIN_LOGIN, restored.restoredSession()!!.user.username)
        // The spoiled token is rejected, and the client refreshes it. Both tokens must change, and
        // the new access token must be written back to the preferences.
        val session = restored.restoreAndCheck()
        assertNotEquals("expired", session.accessToken)
        assertNotEquals(oldRefresh, session.refreshToken)
        assertEquals(session.accessToken, preferences.getString("access_token", null))
    }

    @Test
    fun blankNewPasswordIsLeftOutOfTheUpdate() = runBlocking {
        val username = unique("petr")
        val user = api.createUser(username, "Пётр", "first-pass-1", "viewer")
        // The stub refuses a "password" shorter than 8 characters, so sending "" would fail here.
        assertEquals("manager", api.updateUser(user, "Пётр Петров", "manager", true, "").role)
        // A fresh client logs in with the first password, which proves the blank one was not
        // applied.
        assertEquals("Пётр Петров", AdminApi(context).login(ADMIN_URL, username, "first-pass-1").user.fullName)
    }
}
