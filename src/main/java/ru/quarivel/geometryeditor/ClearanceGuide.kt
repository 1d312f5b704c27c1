/*
 * Guide segment for one side; distanceMm gives its straight-line length, so (0,0)→(3,4) gives 5.
 */
package ru.quarivel.geometryeditor

import kotlin.math.hypot

data class ClearanceGuide(
    val side: ClearanceSide,
    val start: MmPoint,
    val end: MmPoint,
) {
    val distanceMm: Double
        get() = hypot(end.x - start.x, end.y - start.y)
}
