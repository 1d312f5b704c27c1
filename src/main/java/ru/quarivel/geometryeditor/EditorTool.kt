/*
 * Eight editor modes: edit, three draw modes and four place modes.
 */
package ru.quarivel.geometryeditor

internal enum class EditorTool {
    EDIT,
    DRAW_BASE,
    DRAW_ADD,
    DRAW_CUT,
    PLACE_ADD_RECT,
    PLACE_CUT_RECT,
    PLACE_ADD_CIRCLE,
    PLACE_CUT_CIRCLE,
}
