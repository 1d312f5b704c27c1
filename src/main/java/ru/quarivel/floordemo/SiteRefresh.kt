/*
 * Checks the profile and then refreshes the catalog. Any exception from either call goes to
 * api.offline.
 */
package ru.quarivel.floordemo

import ru.quarivel.floordemo.site.SharedSiteApi

internal suspend fun refreshSite(api: SharedSiteApi) {
    runCatching {
        api.checkProfile()
        api.refreshCatalog()
    }.onFailure(api::offline)
}
