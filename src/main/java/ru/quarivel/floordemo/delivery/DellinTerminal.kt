/*
 * Immutable description of one pickup terminal, with a flag marking the default choice.
 */
package ru.quarivel.floordemo.delivery

internal data class DellinTerminal(
    val id: String,
    val city: String,
    val name: String,
    val address: String?,
    val isDefault: Boolean,
)
