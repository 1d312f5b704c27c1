package ru.quarivel.floordemo.site

import ru.quarivel.floordemo.model.DeliveryOption

internal class DeliveryRateComparator : Comparator<DeliveryOption> {

    /**
     * Orders by priceRub ascending.
     */
    override fun compare(a: DeliveryOption, b: DeliveryOption): Int {
        return compareValues(
            a.priceRub,
            b.priceRub,
        )
    }
}
