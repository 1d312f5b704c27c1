/*
 * Creates or updates a product, setting the loading flag around the call and reporting a success
 * message or a friendly error through shared Compose states.
 */
package ru.quarivel.floordemo.admin

import androidx.compose.runtime.MutableState

internal suspend fun saveProduct(
    loading: MutableState<Boolean>,
    isNew: Boolean,
    api: AdminApi,
    product: AdminProduct,
    message: MutableState<String?>,
    refreshVersion: MutableState<Int>,
    error: MutableState<String?>,
) {
    loading.value = true
    runCatching {
        // isNew picks create or update, and a failure in either one ends up in onFailure.
        if (isNew) api.createProduct(product) else api.updateProduct(product)
    }.onSuccess {
        message.value = "Товар сохранён"
        // Bumping the version makes the dashboard reload its data
        refreshVersion.value++
    }.onFailure { saveError ->
        error.value = saveError.friendlyError()
    }
    // Runs after either outcome, because runCatching keeps the exception from escaping.
    loading.value = false
}
