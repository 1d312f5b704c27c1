/*
 * Five constants, each holding a fixed Cyrillic label string.
 */
package ru.quarivel.floordemo.model

enum class FloorTexture(val label: String) {
    RICE("Рис"),
    COIN("Монетка"),
    LEATHER("Кожа"),
    DROPS("Капли"),
    CLIPS("Клипс"),
}
