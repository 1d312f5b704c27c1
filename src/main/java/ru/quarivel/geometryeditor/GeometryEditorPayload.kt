package ru.quarivel.geometryeditor

import java.io.Serializable

/**
 * Serializable so the whole payload can travel as one Intent extra. Dividers default to empty,
 * rectangle zones to none and the zone count to one more than the dividers.
 */
data class GeometryEditorPayload(
    val document: RoomDocument,
    val dividers: List<DesignDivider> = emptyList(),
    val rectangleZones: List<EditableDesignZone>? = null,
    val designCount: Int = dividers.size + 1,
) : Serializable
