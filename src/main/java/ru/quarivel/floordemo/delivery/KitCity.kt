/*
 * Holds a city's code and name as a plain data class.
 */
package ru.quarivel.floordemo.delivery

internal data class KitCity(
    val code: String,
    val name: String,
)
