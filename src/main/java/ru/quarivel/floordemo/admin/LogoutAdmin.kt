/*
 * Calls the API logout, then the callback; if logout throws, onLogout never runs.
 */
package ru.quarivel.floordemo.admin

internal suspend fun logoutAdmin(
    api: AdminApi,
    onLogout: () -> Unit,
) {
    api.logout()
    onLogout()
}
