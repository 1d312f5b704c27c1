/*
 * Places badges on a canvas so they do not overlap badges already placed. Each place call tries a
 * fixed list of shifts around the preferred centre. It clamps each shifted point to the canvas and
 * takes the first one whose padded box is free. reserve records a box without any search. Both
 * calls add to the shared occupied list, so earlier calls keep their spots and later badges move
 * around them.
 */
package ru.quarivel.geometryeditor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

internal class BadgeCollisionLayout(
    private val canvasSize: Size,
) {
    /**
     * Padded boxes of every badge placed or reserved so far; the list only grows.
     */
    private val occupied = mutableListOf<Rect>()

    fun place(preferred: Offset, width: Float, height: Float): Offset {
        // With width 40 and height 20, the shifts are 34.8 horizontally and 28 vertically.
        val stepX = width * 0.62f + 10f
        val stepY = height + 8f
        // Builds 41 shifts: no shift first, then rings 1 to 5, each trying up, down, left, right
        // and the four diagonals.
        val variants = buildList {
            add(Offset.Zero)
            for (step in 1..5) {
                val distance = step.toFloat()
                add(Offset(0f, -stepY * distance))
                add(Offset(0f, stepY * distance))
                add(Offset(-stepX * distance, 0f))
                add(Offset(stepX * distance, 0f))
                add(Offset(-stepX * distance, -stepY * distance))
                add(Offset(stepX * distance, -stepY * distance))
                add(Offset(-stepX * distance, stepY * distance))
                add(Offset(stepX * distance, stepY * distance))
            }
        }

        // Clamping needs a canvas at least width+6 by height+6, or coerceIn throws; if all 41
        // candidates clash, the unclamped preferred point is used.
        val chosen = variants.asSequence()
            .map { shift ->
                Offset(
                    x = (preferred.x + shift.x).coerceIn(
                        width / 2f + 3f,
                        canvasSize.width - width / 2f - 3f,
                    ),
                    y = (preferred.y + shift.y).coerceIn(
                        height / 2f + 3f,
                        canvasSize.height - height / 2f - 3f,
                    ),
                )
            }
            .firstOrNull { candidate ->
                // Badge bounds with a 3px margin on every side
                val candidateBounds = Rect(
                    left = candidate.x - width / 2f - 3f,
                    top = candidate.y - height / 2f - 3f,
                    right = candidate.x + width / 2f + 3f,
                    bottom = candidate.y + height / 2f + 3f,
                )
                occupied.none { it.overlaps(candidateBounds) }
            }
            ?: preferred

        // The box is recorded even when it overlaps, so later badges still avoid it.
        occupied += Rect(
            left = chosen.x - width / 2f - 3f,
            top = chosen.y - height / 2f - 3f,
            right = chosen.x + width / 2f + 3f,
            bottom = chosen.y + height / 2f + 3f,
        )
        return chosen
    }

    /**
     * Records a box at the given centre without searching or clamping, so later place calls steer
     * around it.
     */
    fun reserve(preferred: Offset, width: Float, height: Float): Offset {
        occupied += Rect(
            left = preferred.x - width / 2f - 3f,
            top = preferred.y - height / 2f - 3f,
            right = preferred.x + width / 2f + 3f,
            bottom = preferred.y + height / 2f + 3f,
        )
        return preferred
    }
}
