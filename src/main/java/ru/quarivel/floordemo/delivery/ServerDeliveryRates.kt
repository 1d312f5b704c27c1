/*
 * Pairs delivery options with the names of carriers reported unavailable.
 */
package ru.quarivel.floordemo.delivery

import ru.quarivel.floordemo.model.DeliveryOption

data class ServerDeliveryRates(
    val options: List<DeliveryOption>,
    val unavailableCarriers: List<String>
)
