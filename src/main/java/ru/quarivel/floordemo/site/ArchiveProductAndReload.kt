package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun archiveProductAndReload(
    api: SharedSiteApi,
    product: JSONObject,
    catalogDelegate: MutableState<JSONObject?>,
    messageDelegate: MutableState<String>,
) {
    // getString throws when the product has no id, so no request is sent.
    api.archiveProduct(product.getString("id"))
    // The list is reloaded so the hidden product drops out.
    catalogDelegate.value = api.staffProducts()
    messageDelegate.value = "Товар скрыт"
}
