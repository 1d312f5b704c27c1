/*
 * Drag targets on a zone: whole body, four edges, four corners.
 */
package ru.quarivel.geometryeditor

internal enum class ZoneDragHandle {
    MOVE,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}
