/*
 * Room layout choices, each pairing a title string with a subtitle string.
 */
package ru.quarivel.geometryeditor

enum class RoomTemplate(val title: String, val subtitle: String) {
    RECTANGLE("Прямоугольник", "Обычное помещение"),
    L_SHAPE("Г-образное", "Помещение с выступом"),
    U_SHAPE("П-образное", "Ниша или обход зоны"),
    CUSTOM("Своя форма", "Построение стен по точкам"),
}
