/*
 * Polygon owner id with optional vertex and wall indices; any field may be null.
 */
package ru.quarivel.geometryeditor

data class PolygonSelection(
    val ownerId: Long?,
    val vertexIndex: Int? = null,
    val wallIndex: Int? = null,
)
