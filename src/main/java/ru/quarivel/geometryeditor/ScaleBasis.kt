/*
 * Three scale bases, width, height or percent, each carrying a title string.
 */
package ru.quarivel.geometryeditor

enum class ScaleBasis(val title: String) {
    WIDTH("Ширина"),
    HEIGHT("Длина / высота"),
    PERCENT("Проценты"),
}
