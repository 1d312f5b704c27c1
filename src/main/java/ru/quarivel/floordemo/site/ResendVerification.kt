package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState

/**
 * Pending is set true whatever text comes back; a thrown call changes neither field.
 */
suspend fun resendVerification(
    api: SharedSiteApi,
    email: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String>,
    verificationPending: MutableState<Boolean>
) {
    val emailValue = email.value
    val passwordValue = password.value
    val result = api.resendVerification(emailValue, passwordValue)
    message.value = result
    verificationPending.value = true
}
