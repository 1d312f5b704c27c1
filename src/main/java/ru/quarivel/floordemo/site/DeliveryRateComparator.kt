package ru.quarivel.floordemo.site

import ru.quarivel.floordemo.model.DeliveryOption

internal class DeliveryRateComparator<T : Any> : Comparator<T> {

    /**
     * Orders by priceRub ascending; both arguments must be DeliveryOption.
     */
    override fun compare(a: T, b: T): Int {
        val firstDelivery = a as DeliveryOption
        val secondDelivery = b as DeliveryOption

        return compareValues(
            firstDelivery.priceRub,
            secondDelivery.priceRub,
        )
    }
}
