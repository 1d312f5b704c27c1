/*
 * Replaces the webAccount state with the web account session the API returns.
 */
package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadWebAccount(
    api: SharedSiteApi,
    webAccount: MutableState<JSONObject?>
) {
    webAccount.value = api.webAccountSession()
}
