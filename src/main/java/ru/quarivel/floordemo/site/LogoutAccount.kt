/*
 * Logs out through the API, then drops the catalog and sets a fixed status message.
 */
package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun logoutAccount(
    api: SharedSiteApi,
    catalog: MutableState<JSONObject?>,
    message: MutableState<String>
) {
    api.logout()
    catalog.value = null
    message.value = "Вы вышли из аккаунта"
}
