/*
 * Switches a product between active and archived, shows a message for the action taken or a
 * friendly error, and bumps refreshVersion on success.
 */
package ru.quarivel.floordemo.admin

import androidx.compose.runtime.MutableState

internal suspend fun toggleProductArchive(
    loading: MutableState<Boolean>,
    product: AdminProduct,
    api: AdminApi,
    message: MutableState<String?>,
    refreshVersion: MutableState<Int>,
    error: MutableState<String?>,
) {
    loading.value = true
    runCatching {
        // Active products are archived by id, and inactive ones are restored by updating a copy
        // with active set to true.
        if (product.active) api.archiveProduct(product.id) else api.updateProduct(product.copy(active = true))
    }.onSuccess {
        // Reads product.active from before the call, so the message names the action that was
        // taken.
        message.value =
            if (product.active) "Товар перемещён в архив" else "Товар восстановлен"
        // Bumping the version makes the dashboard reload its data
        refreshVersion.value++
    }.onFailure { failure ->
        error.value = failure.friendlyError()
    }
    loading.value = false
}
