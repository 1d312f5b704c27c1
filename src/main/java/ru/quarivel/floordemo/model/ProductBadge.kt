/*
 * Enumerates product badges, each carrying its display text in label.
 */
package ru.quarivel.floordemo.model

enum class ProductBadge(val label: String) {
    NONE(""),
    HIT("Хит"),
    ACTION("Акция")
}
