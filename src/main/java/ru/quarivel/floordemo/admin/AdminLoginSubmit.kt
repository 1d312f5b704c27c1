/*
 * Calls onLogin with the current form values, passes the session to onSuccess or stores a friendly
 * error text, then clears loading.
 */
package ru.quarivel.floordemo.admin

import androidx.compose.runtime.MutableState

internal suspend fun adminLoginSubmit(
    onSuccess: (AdminSession) -> Unit,
    onLogin: suspend (serverUrl: String, username: String, password: String) -> AdminSession,
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    runCatching {
        onLogin(serverUrl.value, username.value, password.value)
    }.onSuccess { session ->
        onSuccess(session)
    }.onFailure { throwable ->
        error.value = throwable.friendlyError()
    }
    // Reached after either outcome, so loading ends even when login throws.
    loading.value = false
}
