/*
 * Seven named help illustrations, from NAVIGATION through DESIGN, in declared order.
 */
package ru.quarivel.geometryeditor

enum class HelpIllustration {
    NAVIGATION,
    WALL_MOVE,
    EXACT_SIZE,
    ANGLE,
    PLACEMENT,
    MAGNET,
    DESIGN,
}
