/*
 * Enumerates product tiers, each pairing a constant with its display label.
 */
package ru.quarivel.floordemo.model

enum class ProductTier(val label: String) {
    ECONOMY("Эконом"),
    OPTIMAL("Оптимальный"),
    HEAVY("Повышенная нагрузка")
}
