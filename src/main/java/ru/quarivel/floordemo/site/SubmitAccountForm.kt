package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState

suspend fun submitAccountForm(
    api: SharedSiteApi,
    registering: MutableState<Boolean>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    message: MutableState<String>,
    verificationPending: MutableState<Boolean>
) {
    // The flag chooses register or login; a successful registration switches it back to login.
    if (registering.value) {
        val nameValue = name.value
        val emailValue = email.value
        val passwordValue = password.value
        val confirmationValue = confirmation.value
        val result = api.register(nameValue, emailValue, passwordValue, confirmationValue)
        message.value = result
        // Verification is still pending when registration yields no profile
        verificationPending.value = api.profile == null
        registering.value = false
    } else {
        val emailValue = email.value
        val passwordValue = password.value
        api.login(emailValue, passwordValue)
        verificationPending.value = false
        // Only the password is cleared after login; the email field keeps its value.
        password.value = ""
        message.value = "Вы вошли в аккаунт"
    }
    // Cleared on both paths, but only when register or login returned without throwing.
    confirmation.value = ""
}
