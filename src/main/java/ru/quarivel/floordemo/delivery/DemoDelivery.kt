/*
 * Builds a fixed self-pickup DeliveryOption with zero cost and two static detail lines, needing no
 * network call.
 */
package ru.quarivel.floordemo.delivery

import ru.quarivel.floordemo.model.DeliveryOption

object DemoDelivery {
    fun selfPickup() = DeliveryOption(
        "",
        0.0,
        "",
        false,
        "",
        listOf(
            "Стоимость доставки: 0 ₽",
            "Выдача со склада по согласованию",
        ),
    )
}
