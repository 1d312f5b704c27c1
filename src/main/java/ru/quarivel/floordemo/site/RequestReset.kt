/*
 * Requests a password reset for the current email, showing the API's reply as message.
 */
package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState

suspend fun requestReset(
    api: SharedSiteApi,
    email: MutableState<String>,
    message: MutableState<String>
) {
    message.value = api.requestPasswordReset(email.value)
}
