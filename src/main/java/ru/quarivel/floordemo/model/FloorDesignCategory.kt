/*
 * Six floor design categories, each with a Russian display label.
 */
package ru.quarivel.floordemo.model

enum class FloorDesignCategory(val label: String) { FRAMES("Рамки"), PARKING("Парковка"), STRIPES("Полосы"), ZONING("Зонирование"), CHECKER("Шахматка"), DRAWINGS("Рисунки") }
