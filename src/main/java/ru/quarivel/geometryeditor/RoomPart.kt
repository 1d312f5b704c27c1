/*
 * Serializable room part: either a circle given by center and radius or a polygon given by a point
 * list, each with an id and a BooleanOperation.
 */
package ru.quarivel.geometryeditor

import java.io.Serializable

sealed interface RoomPart : Serializable {
    val id: Long
    val operation: BooleanOperation

    data class Circle(
        override val id: Long,
        val center: MmPoint,
        val radiusMm: Double,
        override val operation: BooleanOperation,
    ) : RoomPart

    data class Polygon(
        override val id: Long,
        val points: List<MmPoint>,
        override val operation: BooleanOperation,
    ) : RoomPart
}
