/*
 * Two orientations that a design divider can take.
 */
package ru.quarivel.geometryeditor

enum class DesignDividerAxis {
    VERTICAL,
    HORIZONTAL,
}
