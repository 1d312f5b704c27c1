/*
 * Resends verification for the entered credentials, shows the reply, then marks verification
 * pending; a thrown call changes neither.
 */
package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState

suspend fun resendVerification(
    api: SharedSiteApi,
    email: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String>,
    verificationPending: MutableState<Boolean>
) {
    message.value = api.resendVerification(email.value, password.value)
    verificationPending.value = true
}
