/*
 * Serializable zone that pairs an integer id with millimetre bounds.
 */
package ru.quarivel.geometryeditor

import java.io.Serializable

data class EditableDesignZone(
    val id: Int,
    val bounds: MmBounds,
) : Serializable
