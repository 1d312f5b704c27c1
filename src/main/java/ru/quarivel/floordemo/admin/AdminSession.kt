package ru.quarivel.floordemo.admin

// ── Models ─────────────────────────────────────────────────────────────────

data class AdminSession(
    val accessToken: String,
    val refreshToken: String,
    val user: AdminUser,
)
