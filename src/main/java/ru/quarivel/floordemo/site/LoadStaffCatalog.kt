/*
 * Stores the staff products from the API in catalog, then clears message once that call returns.
 */
package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadStaffCatalog(
    api: SharedSiteApi,
    catalog: MutableState<JSONObject?>,
    message: MutableState<String>
) {
    catalog.value = api.staffProducts()
    message.value = ""
}
