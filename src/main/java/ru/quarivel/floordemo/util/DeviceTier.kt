/*
 * Quality tiers, each pairing a display label with a pattern texture size in pixels.
 */
package ru.quarivel.floordemo.util

enum class DeviceTier(
    val label: String,
    val patternTexturePixels: Int,
) {
    BASIC("Базовый", 2048),
    ENHANCED("Улучшенный", 3072),
    MAX("Максимальный", 4096),
}
