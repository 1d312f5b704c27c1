/*
 * Writes one product's stock level in a warehouse, setting the loading flag around the call and
 * reporting a success message or a friendly error through shared Compose states.
 */
package ru.quarivel.floordemo.admin

import androidx.compose.runtime.MutableState

internal suspend fun saveStock(
    loading: MutableState<Boolean>,
    api: AdminApi,
    warehouse: AdminWarehouse,
    product: AdminProduct,
    quantity: Int,
    reserved: Int,
    stock: AdminStock?,
    reason: String,
    message: MutableState<String?>,
    refreshVersion: MutableState<Int>,
    error: MutableState<String?>,
) {
    loading.value = true
    runCatching {
        // Sends the existing stock's version, or 0 when stock is null.
        api.setStock(
            warehouse.id,
            product.id,
            quantity,
            reserved,
            stock?.version ?: 0,
            reason,
        )
    }.onSuccess {
        message.value = "Остаток сохранён"
        // Bumping the version makes the dashboard reload its data
        refreshVersion.value++
    }.onFailure { saveError ->
        error.value = saveError.friendlyError()
    }
    // Cleared after success and failure alike, because runCatching holds the exception.
    loading.value = false
}
