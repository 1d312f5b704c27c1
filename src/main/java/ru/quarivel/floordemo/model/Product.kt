/*
 * Holds one catalog product's sizes, pack data, tiered demo prices and display attributes, and
 * derives per-piece coverage, volume and weight from those sizes. Prices come from priceFor, which
 * picks a tier by area.
 */
package ru.quarivel.floordemo.model

import ru.quarivel.floordemo.R

data class Product(
    val id: String,
    val title: String,
    val outerWidthMm: Int,
    val outerLengthMm: Int,
    val coveragePitchMm: Int,
    val thicknessMm: Double,
    val packPieces: Int,
    val nominalPackAreaM2: Double,
    val demoPrices: List<VolumePrice>,
    val densityKgM3: Double,
    val texture: FloorTexture,
    val tier: ProductTier,
    val catalogColor: CatalogColor = CatalogColor.GRAY,
    val lockLabel: String = "Т-образный замок",
    val badge: ProductBadge = ProductBadge.NONE,
    val imageRes: Int = R.drawable.catalog_coin_gray,
    val sourceUrl: String = "https://floor-shop.example/shop/",
    val demo: Boolean = false,
    val serverColor: FloorColor? = null,
    val serverFamily: String? = null,
    val imageUrl: String? = null,
) {
    /**
     * Uses serverFamily when present; otherwise strips colour segments from id, so "tile_black_40"
     * becomes "tile_40".
     */
    val pricingFamilyId: String
        get() = serverFamily
            ?: id.replace("_black_", "_").replace("_gray_", "_").replace("_color_", "_")

    /**
     * The square of coveragePitchMm in metres, e.g. 400 mm gives 0.16 m².
     */
    val coverageAreaPerPieceM2: Double
        get() = (coveragePitchMm / 1000.0) * (coveragePitchMm / 1000.0)

    val materialVolumePerPieceM3: Double
        get() = (outerWidthMm / 1000.0) * (outerLengthMm / 1000.0) * (thicknessMm / 1000.0)

    val materialWeightPerPieceKg: Double
        get() = materialVolumePerPieceM3 * densityKgM3

    /**
     * Takes the tier with the largest fromM2 not above areaM2. With tiers at 0 and 50, area 60
     * uses the 50 tier. An area below every threshold falls back to the lowest tier, and an empty
     * list throws.
     */
    fun priceFor(areaM2: Double): Double =
        demoPrices
            .filter { areaM2 >= it.fromM2 }
            .maxByOrNull { it.fromM2 }
            ?.rubPerM2
            ?: demoPrices.minBy { it.fromM2 }.rubPerM2

    val baseDemoPricePerM2: Double
        get() = priceFor(0.0)
}
