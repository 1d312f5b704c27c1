/*
 * Defines three ways to enter an area, each with a display title and a hint.
 */
package ru.quarivel.floordemo

/**
 * Режим ввода площади.
 */
enum class AreaInputMode(val title: String, val hint: String) {
    DIMENSIONS("Длина и ширина", "Точный прямоугольник"),
    AREA_ONLY("Только площадь", "Быстрый предварительный расчёт"),
    CUSTOM_SHAPE("Своя форма", "Контур, выступы, вырезы и зоны"),
}
