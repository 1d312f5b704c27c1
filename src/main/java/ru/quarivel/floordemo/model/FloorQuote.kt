/*
 * Immutable record of quote figures: areas, piece and pack counts, costs, and shipping weight and
 * volume, many also split per FloorColor; geometry area and grid size may be null.
 */
package ru.quarivel.floordemo.model

data class FloorQuote(
    val requestedAreaM2: Double,
    val geometryAreaM2: Double?,
    val areaWithReserveM2: Double,
    val rawPieces: Int,
    val purchasePieces: Int,
    val packs: Int,
    val rawPiecesByColor: Map<FloorColor, Int>,
    val purchasePiecesByColor: Map<FloorColor, Int>,
    val packsByColor: Map<FloorColor, Int>,
    val purchaseAreaByColorM2: Map<FloorColor, Double>,
    val pricePerM2ByColor: Map<FloorColor, Double>,
    val tileCostByColorRub: Map<FloorColor, Double>,
    val nominalPurchaseAreaM2: Double,
    val effectivePricePerM2: Double,
    val materialWeightKg: Double,
    val shippingWeightKg: Double,
    val shippingVolumeM3: Double,
    val tileCostRub: Double,
    val gridRows: Int?,
    val gridColumns: Int?,
    val negotiableColors: Set<FloorColor> = emptySet(),
) {
    /**
     * Recomputed on each read, so it is true when any color is in negotiableColors, and false with
     * the default empty set.
     */
    val hasNegotiablePrice: Boolean
        get() = negotiableColors.isNotEmpty()
}
