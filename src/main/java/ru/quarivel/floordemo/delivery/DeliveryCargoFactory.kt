/*
 * Builds cargo from a quote: more than six packs means a pallet footprint, otherwise a box. The
 * place count covers both the volume and the weight limits, and the height spreads the volume
 * evenly across places.
 */
package ru.quarivel.floordemo.delivery

import kotlin.math.ceil
import kotlin.math.max
import ru.quarivel.floordemo.model.FloorQuote

object DeliveryCargoFactory {
    fun from(quote: FloorQuote): DeliveryCargo {
        val weight = quote.shippingWeightKg.coerceAtLeast(0.1)
        val volume = quote.shippingVolumeM3.coerceAtLeast(0.001)
        val pallet = quote.packs > 6
        val width = if (pallet) 0.80 else 0.55
        val length = if (pallet) 1.20 else 0.55
        val maximumHeight = if (pallet) 1.60 else 1.20
        val maximumVolumePerPlace = width * length * maximumHeight

        // Pallet, 3.0 m³, 1000 kg: 3.0/1.536 rounds up to 2 and 1000/900 rounds up to 2, so 2
        // places at 3.0/2/0.96 = 1.5625 m height.
        val places = max(
            ceil(volume / maximumVolumePerPlace).toInt().coerceAtLeast(1),
            ceil(weight / 900.0).toInt().coerceAtLeast(1),
        )
        val height = (volume / places / (width * length)).coerceIn(0.03, maximumHeight)
        return DeliveryCargo(
            places = places,
            lengthM = length,
            widthM = width,
            heightM = height,
            totalWeightKg = weight,
            totalVolumeM3 = volume,
        )
    }
}
