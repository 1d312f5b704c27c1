/*
 * Immutable result of a delivery calculation: cost, optional period and detail lines.
 */
package ru.quarivel.floordemo.delivery

internal data class DellinCalculation(
    val cost: Double,
    val period: String?,
    val details: List<String>,
)
