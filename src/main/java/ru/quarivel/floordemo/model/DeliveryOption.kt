/*
 * One carrier's offer; price and period may be null, and note and details default to empty.
 */
package ru.quarivel.floordemo.model

data class DeliveryOption(
    val carrier: String,
    val priceRub: Double?,
    val period: String?,
    val live: Boolean,
    val note: String = "",
    val details: List<String> = emptyList()
)
