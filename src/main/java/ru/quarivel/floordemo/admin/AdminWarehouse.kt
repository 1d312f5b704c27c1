/*
 * Immutable warehouse record; data class equality compares id, name and active together.
 */
package ru.quarivel.floordemo.admin

data class AdminWarehouse(
    val id: String,
    val name: String,
    val active: Boolean,
)
