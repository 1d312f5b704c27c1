package ru.quarivel.geometryeditor

private data class CircleSelection(
    val id: Long,
)
