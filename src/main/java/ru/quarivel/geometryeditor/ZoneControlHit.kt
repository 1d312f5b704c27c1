/*
 * Pairs a zone's index with the drag handle touched on it.
 */
package ru.quarivel.geometryeditor

internal data class ZoneControlHit(
    val zoneIndex: Int,
    val handle: ZoneDragHandle,
)
