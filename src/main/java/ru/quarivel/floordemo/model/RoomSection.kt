package ru.quarivel.floordemo.model

/**
 * Один прямоугольный фрагмент зала с координатами в метрах.
 */
data class RoomSection(
        val xM: Double = 0.0,
        val yM: Double = 0.0,
        val widthM: Double = 1.0,
        val lengthM: Double = 1.0,
        val cutout: Boolean = true
)
