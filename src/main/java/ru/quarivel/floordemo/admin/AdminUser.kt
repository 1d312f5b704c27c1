/*
 * Immutable user record; isAdmin is derived from role on each read.
 */
package ru.quarivel.floordemo.admin

data class AdminUser(
    val id: String,
    val username: String,
    val fullName: String,
    val role: String,
    val active: Boolean,
) {
    /**
     * Exact, case-sensitive match, so a role of "Admin" gives false.
     */
    val isAdmin: Boolean
        get() = role == "admin"
}
