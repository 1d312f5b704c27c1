/*
 * Holds one catalog product as an immutable value: per-piece size, weight and volume, pack count,
 * flags, and a list of AdminPriceTier entries.
 */
package ru.quarivel.floordemo.admin

data class AdminProduct(
    val id: String,
    val sku: String,
    val name: String,
    val description: String,
    val tileSizeMm: Int,
    val thicknessMm: Double,
    val texture: String,
    val color: String,
    val lockLabel: String,
    val packPieces: Int,
    val weightPerPieceKg: Double,
    val volumePerPieceM3: Double,
    val imageUrl: String?,
    val badge: String?,
    val active: Boolean,
    val version: Int,
    val prices: List<AdminPriceTier>,
)
