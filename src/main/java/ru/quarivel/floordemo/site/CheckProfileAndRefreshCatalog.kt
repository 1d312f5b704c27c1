/*
 * Checks the profile, refreshes the catalog, then clears the catalog state to null.
 */
package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun checkProfileAndRefreshCatalog(
    api: SharedSiteApi,
    catalog: MutableState<JSONObject?>,
) {
    api.checkProfile()
    api.refreshCatalog()
    catalog.value = null
}
