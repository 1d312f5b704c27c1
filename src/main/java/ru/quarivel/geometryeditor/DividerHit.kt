/*
 * Pairs a divider's list index with the handle that was hit.
 */
package ru.quarivel.geometryeditor

internal data class DividerHit(
    val dividerIndex: Int,
    val handle: DividerDragHandle,
)
