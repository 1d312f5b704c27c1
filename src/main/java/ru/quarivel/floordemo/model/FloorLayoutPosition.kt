/*
 * Three placement options, each with a label naming both a horizontal and a vertical side.
 */
package ru.quarivel.floordemo.model

enum class FloorLayoutPosition(val label: String) {
    START("Слева / сверху"),
    CENTER("По центру"),
    END("Справа / снизу")
}
