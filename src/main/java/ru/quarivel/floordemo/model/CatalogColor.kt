/*
 * Three catalog color choices, each with a Russian display label.
 */
package ru.quarivel.floordemo.model

enum class CatalogColor(val label: String) {
    BLACK("Чёрный"),
    GRAY("Серый"),
    COLOR("Цветные модули")
}
