/*
 * Reads the grid scroll, coerces it into 0..maxScrollPx and writes it back; coerceIn throws if
 * maxScrollPx is negative.
 */
package ru.quarivel.floordemo

import androidx.compose.runtime.MutableState

internal fun clampGridScroll(maxScrollPx: Float, gridScrollPx: MutableState<Float>) {
    setCustomLayoutGridScroll(
        gridScrollPx,
        customLayoutGridScroll(gridScrollPx).coerceIn(0f, maxScrollPx)
    )
}
