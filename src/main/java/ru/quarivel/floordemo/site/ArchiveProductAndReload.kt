/*
 * Archives a product by its "id" field, reloads the staff product list into catalog, then sets a
 * confirmation message.
 */
package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun archiveProductAndReload(
    api: SharedSiteApi,
    product: JSONObject,
    catalog: MutableState<JSONObject?>,
    message: MutableState<String>,
) {
    api.archiveProduct(product.getString("id"))
    catalog.value = api.staffProducts()
    message.value = "Товар скрыт"
}
