package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadStaffProductsAndNotifySaved(
    api: SharedSiteApi,
    catalogDelegate: MutableState<JSONObject?>,
    messageDelegate: MutableState<String>,
) {
    catalogDelegate.value = api.staffProducts()
    // Shown only after the staff list reloads without throwing.
    messageDelegate.value = "Товар сохранён"
}
