/*
 * Five floor colors, each pairing a display label with an opaque packed ARGB value.
 */
package ru.quarivel.floordemo.model

enum class FloorColor(val label: String, val rgb: Int) {
    BLACK("Чёрный", 0xFF263238.toInt()),
    GRAY("Серый", 0xFF777F83.toInt()),
    BLUE("Синий", 0xFF2B537E.toInt()),
    RED("Красный", 0xFF91302D.toInt()),
    YELLOW("Жёлтый", 0xFFBE972A.toInt())
}
