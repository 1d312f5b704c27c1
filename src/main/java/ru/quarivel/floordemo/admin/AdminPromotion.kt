/*
 * Immutable promotion record; value and productId may be null, and dates stay plain strings.
 */
package ru.quarivel.floordemo.admin

data class AdminPromotion(
    val id: String,
    val title: String,
    val description: String,
    val kind: String,
    val value: Double?,
    val productId: String?,
    val startsAt: String,
    val endsAt: String,
    val active: Boolean,
)
