/*
 * Holds a width and a length in metres, and derives the area from them.
 */
package ru.quarivel.floordemo

data class ArMeasurement(
    val widthM: Double,
    val lengthM: Double,
) {
    /**
     * For example, 3.0 by 4.5 gives 13.5 square metres.
     */
    val areaM2: Double get() = widthM * lengthM
}
