package ru.quarivel.floordemo.model

/**
 * Ступень цены в зависимости от площади.
 * fromM2 — нижняя граница площади ступени, rubPerM2 — цена за м².
 */
data class VolumePrice(val fromM2: Double, val rubPerM2: Double)
