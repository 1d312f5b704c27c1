package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState

suspend fun requestReset(
    api: SharedSiteApi,
    email: MutableState<String>,
    message: MutableState<String>
) {
    val emailValue = email.value
    val result = api.requestPasswordReset(emailValue)
    // The returned text is shown as-is; the email field keeps its value.
    message.value = result
}
