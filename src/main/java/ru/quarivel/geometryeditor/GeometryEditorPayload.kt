package ru.quarivel.geometryeditor

import java.io.Serializable

/**
 * Serializable so the whole payload can travel as one Intent extra. Dividers default to empty.
 */
data class GeometryEditorPayload(
    val document: RoomDocument,
    val dividers: List<DesignDivider> = emptyList(),
) : Serializable
