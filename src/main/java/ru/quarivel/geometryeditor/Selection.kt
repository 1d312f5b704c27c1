package ru.quarivel.geometryeditor

/**
 * File-private union of circle and polygon selections, usable only within this file.
 */
private sealed interface Selection {
    data class Circle(val value: CircleSelection) : Selection
    data class Polygon(val value: PolygonSelection) : Selection
}
