/*
 * Axis-aligned box given by four edge coordinates; width, height and center are recomputed from
 * the edges on every read.
 */
package ru.quarivel.geometryeditor

import java.io.Serializable

data class MmBounds(
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double,
) : Serializable {
    val width: Double get() = right - left
    val height: Double get() = bottom - top
    val center: MmPoint get() = MmPoint((left + right) / 2.0, (top + bottom) / 2.0)
}
