/*
 * Serializable base point list plus a parts list, both empty by default.
 */
package ru.quarivel.geometryeditor

import java.io.Serializable

data class RoomDocument(
    val base: List<MmPoint> = emptyList(),
    val parts: List<RoomPart> = emptyList(),
) : Serializable
