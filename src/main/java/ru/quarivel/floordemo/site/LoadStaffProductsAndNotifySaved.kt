/*
 * Reloads the staff product list into catalog, then sets a saved confirmation message.
 */
package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadStaffProductsAndNotifySaved(
    api: SharedSiteApi,
    catalog: MutableState<JSONObject?>,
    message: MutableState<String>,
) {
    catalog.value = api.staffProducts()
    message.value = "Товар сохранён"
}
