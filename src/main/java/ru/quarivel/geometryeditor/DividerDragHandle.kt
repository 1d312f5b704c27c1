/*
 * The part of a divider a drag acts on: START, END or MOVE.
 */
package ru.quarivel.geometryeditor

internal enum class DividerDragHandle { START, END, MOVE }
