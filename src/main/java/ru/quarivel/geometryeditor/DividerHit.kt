package ru.quarivel.geometryeditor

private data class DividerHit(
    val dividerIndex: Int,
    val handle: DividerDragHandle,
)
