/*
 * Three shape options, rectangle, circle or custom, each with a title and a description.
 */
package ru.quarivel.geometryeditor

enum class ShapeChoice(val title: String, val description: String) {
    RECTANGLE("Прямоугольник", "Ширина и длина"),
    CIRCLE("Круг", "Колонна или круглая зона"),
    CUSTOM("Своя форма", "Контур по точкам"),
}
