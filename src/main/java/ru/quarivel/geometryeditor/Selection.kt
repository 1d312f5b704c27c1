package ru.quarivel.geometryeditor

/**
 * Union of circle and polygon selections.
 */
internal sealed interface Selection {
    data class Circle(val value: CircleSelection) : Selection
    data class Polygon(val value: PolygonSelection) : Selection
}
