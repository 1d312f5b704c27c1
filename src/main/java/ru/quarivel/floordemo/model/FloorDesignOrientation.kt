/*
 * Two design orientations, horizontal and vertical, each with a display label.
 */
package ru.quarivel.floordemo.model

enum class FloorDesignOrientation(val label: String) { HORIZONTAL("Горизонтально"), VERTICAL("Вертикально") }
