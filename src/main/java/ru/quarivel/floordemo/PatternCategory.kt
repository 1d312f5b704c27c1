/*
 * Lists eight pattern categories, each with a Russian label, ending with ALL.
 */
package ru.quarivel.floordemo

enum class PatternCategory(val label: String) {
    POPULAR("Популярные"),
    BORDERS("Рамки"),
    PARKING("Парковка"),
    STRIPES("Полосы"),
    ZONES("Зонирование"),
    CHECKER("Шахматка"),
    DRAWINGS("Рисунки"),
    ALL("Все"),
}
