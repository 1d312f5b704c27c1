/*
 * Checks the profile, then refreshes the catalog, and reports success only if both calls return.
 */
package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState

suspend fun refreshCatalogAction(
    api: SharedSiteApi,
    message: MutableState<String>
) {
    api.checkProfile()
    api.refreshCatalog()
    message.value = "Каталог обновлён"
}
