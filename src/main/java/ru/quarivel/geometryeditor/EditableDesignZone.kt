package ru.quarivel.geometryeditor

data class EditableDesignZone(
    val id: Int,
    val bounds: MmBounds,
)
