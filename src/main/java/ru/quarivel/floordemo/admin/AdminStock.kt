/*
 * Stock of one product in one warehouse; the three piece counts are stored, not computed.
 */
package ru.quarivel.floordemo.admin

data class AdminStock(
    val id: String,
    val warehouseId: String,
    val productId: String,
    val quantityPieces: Int,
    val reservedPieces: Int,
    val availablePieces: Int,
    val version: Int,
    val updatedBy: String?,
    val updatedAt: String,
)
