/*
 * Lists four catalog filter kinds, each with a Russian display title.
 */
package ru.quarivel.floordemo

enum class CatalogFilterKind(val title: String) {
    THICKNESS("Толщина"),
    COLOR("Цвет"),
    SIZE("Размер"),
    TEXTURE("Фактура"),
}
