/*
 * Enumerates the kinds of premises a floor can be chosen for, each carrying its display text in
 * label, with OTHER as the catch-all.
 */
package ru.quarivel.floordemo.model

enum class RoomType(val label: String) {
    GARAGE("Гараж"),
    SERVICE("СТО / автосервис"),
    CAR_WASH("Автомойка"),
    DETAILING("Детейлинг-студия"),
    WAREHOUSE("Склад"),
    PRODUCTION("Производство / цех"),
    GYM("Тренажёрный зал"),
    ICE_ARENA("Ледовый дворец"),
    TECHNICAL("Технический этаж"),
    OTHER("Другое")
}
