/*
 * Two layout directions, each carrying the Russian text shown for it.
 */
package ru.quarivel.floordemo.model

enum class FloorLayoutDirection(val label: String) {
    ALONG("Вдоль"),
    ACROSS("Поперёк")
}
