/*
 * Serializable divider that holds an id, an axis and two millimetre endpoints.
 */
package ru.quarivel.geometryeditor

import java.io.Serializable

data class DesignDivider(
    val id: Int,
    val axis: DesignDividerAxis,
    val start: MmPoint,
    val end: MmPoint,
) : Serializable
