/*
 * Holds either a rectangle's width and height or a circle's radius, and in both cases a
 * BooleanOperation read through the shared operation property.
 */
package ru.quarivel.geometryeditor

sealed interface PlacementDraft {
    val operation: BooleanOperation

    data class Rectangle(
        val widthMm: Double,
        val heightMm: Double,
        override val operation: BooleanOperation,
    ) : PlacementDraft

    data class Circle(
        val radiusMm: Double,
        override val operation: BooleanOperation,
    ) : PlacementDraft
}
