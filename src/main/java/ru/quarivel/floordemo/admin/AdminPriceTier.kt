/*
 * One price tier: a minimum area in square metres and its per-square-metre rouble price.
 */
package ru.quarivel.floordemo.admin

data class AdminPriceTier(
    val id: String = "",
    val minAreaM2: Double,
    val priceRubM2: Double
)
