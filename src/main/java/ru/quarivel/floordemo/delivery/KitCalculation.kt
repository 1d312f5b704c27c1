/*
 * Immutable result holder: a cost, an optional period text, and detail strings.
 */
package ru.quarivel.floordemo.delivery

internal data class KitCalculation(
    val cost: Double,
    val period: String?,
    val details: List<String>
)
