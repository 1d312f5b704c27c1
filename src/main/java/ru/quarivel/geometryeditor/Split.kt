/*
 * Pairs two JTS geometries with a numeric score, private to this file.
 */
package ru.quarivel.geometryeditor

import org.locationtech.jts.geom.Geometry

private data class Split(val first: Geometry, val second: Geometry, val score: Double)
