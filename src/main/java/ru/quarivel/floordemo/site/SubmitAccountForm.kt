/*
 * Registers or logs in depending on the registering flag, then updates the form fields and status
 * message.
 */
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
    // Registration switches the form back to login mode, while login clears the password and sets
    // a fixed message.
    if (registering.value) {
        message.value = api.register(name.value, email.value, password.value, confirmation.value)
        // Verification is still pending when registration yields no profile
        verificationPending.value = api.profile == null
        registering.value = false
    } else {
        api.login(email.value, password.value)
        verificationPending.value = false
        password.value = ""
        message.value = "Вы вошли в аккаунт"
    }
    // Both paths clear the confirmation field, but only if the chosen API call did not throw.
    confirmation.value = ""
}
