/*
 * Bundles access and refresh tokens with their AdminUser in one immutable value.
 */
package ru.quarivel.floordemo.admin

data class AdminSession(
    val accessToken: String,
    val refreshToken: String,
    val user: AdminUser,
)
