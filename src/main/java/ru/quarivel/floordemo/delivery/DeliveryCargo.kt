/*
 * A shipment of equal places, each with the given dimensions; per-place weight and volume divide
 * the totals by places.
 */
package ru.quarivel.floordemo.delivery

data class DeliveryCargo(
    val places: Int,
    val lengthM: Double,
    val widthM: Double,
    val heightM: Double,
    val totalWeightKg: Double,
    val totalVolumeM3: Double,
) {
    val weightPerPlaceKg: Double get() = totalWeightKg / places
    val volumePerPlaceM3: Double get() = totalVolumeM3 / places
}
