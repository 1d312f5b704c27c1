package ru.quarivel.geometryeditor

import java.io.Serializable

/**
 * A point of the plan in millimetres, y growing downward.
 */
data class MmPoint(
    val x: Double,
    val y: Double,
) : Serializable
