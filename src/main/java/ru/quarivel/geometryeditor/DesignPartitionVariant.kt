/*
 * Named partition option that holds its zones as JTS geometries.
 */
package ru.quarivel.geometryeditor

import org.locationtech.jts.geom.Geometry

data class DesignPartitionVariant(
    val id: String,
    val title: String,
    val description: String,
    val zones: List<Geometry>,
)
