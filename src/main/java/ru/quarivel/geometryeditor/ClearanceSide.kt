/*
 * Four sides that a clearance guide can belong to.
 */
package ru.quarivel.geometryeditor

enum class ClearanceSide {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
}
