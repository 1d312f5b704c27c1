/*
 * Converts MmPoint coordinates to screen offsets by scaling then adding origin, and back by
 * subtracting origin then dividing by scale.
 */
package ru.quarivel.geometryeditor

import androidx.compose.ui.geometry.Offset

internal data class ViewTransform(
    val scale: Float,
    val origin: Offset,
) {
    fun toScreen(point: MmPoint): Offset {
        return Offset(
            x = origin.x + (point.x * scale).toFloat(),
            y = origin.y + (point.y * scale).toFloat(),
        )
    }

    /**
     * Example: scale 2, origin (10,0), offset (30,4) gives (10,2); a zero scale yields infinite or
     * NaN values.
     */
    fun toMetric(point: Offset): MmPoint {
        return MmPoint(
            x = ((point.x - origin.x) / scale).toDouble(),
            y = ((point.y - origin.y) / scale).toDouble(),
        )
    }
}
