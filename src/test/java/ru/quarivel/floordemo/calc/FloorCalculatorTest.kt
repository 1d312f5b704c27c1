/*
 * Checks FloorCalculator quotes for the shared rooms in QuoteCases: tile and pack counts per
 * colour, per-colour prices, cost, weights, volume, grid size and waste handling. Each expected
 * number follows from the room size, the tile size and the pack size, as traced beside the
 * assertions. Catalogue lookups go through DemoCatalog's bundled list, so prices do not depend on
 * a catalogue another test has loaded.
 */
package ru.quarivel.floordemo.calc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.quarivel.floordemo.model.DemoCatalog
import ru.quarivel.floordemo.model.FloorColor.BLACK
import ru.quarivel.floordemo.model.FloorColor.GRAY
import ru.quarivel.floordemo.model.FloorColor.RED
import ru.quarivel.floordemo.model.FloorColor.YELLOW
import ru.quarivel.floordemo.model.FloorPattern
import ru.quarivel.floordemo.model.FloorQuote
import ru.quarivel.floordemo.util.FloorGridGeometry

class FloorCalculatorTest {
    /**
     * Tolerance for every floating-point comparison.
     */
    private val eps = 1e-6

    /**
     * Compares the three colour maps exactly, including which colours appear at all, and the total
     * tile cost within eps.
     */
    private fun FloorQuote.assertColors(pieces: Map<*, Int>, packs: Map<*, Int>, prices: Map<*, Double>, costRub: Double) {
        assertEquals(pieces, rawPiecesByColor)
        assertEquals(packs, packsByColor)
        assertEquals(prices, pricePerM2ByColor)
        assertEquals(costRub, tileCostRub, eps)
    }

    @Test
    fun rectangle() {
        val quote = FloorCalculator.calculate(QuoteCases.rectangle)
        // 24 tiles at 4 per pack make 6 packs, and 6 one-square-metre packs at 1430 ₽ cost 8580 ₽.
        quote.assertColors(mapOf(BLACK to 24), mapOf(BLACK to 6), mapOf(BLACK to 1430.0), 8580.0)
        assertEquals(24, quote.purchasePieces)
        assertEquals(6.0, quote.nominalPurchaseAreaM2, eps)
        assertEquals(6.0, quote.geometryAreaM2!!, eps)
        // 2 m over 0.5 m tiles gives 4 rows, and 3 m gives 6 columns.
        assertEquals(4 to 6, quote.gridRows to quote.gridColumns)
        // 0.5 × 0.5 × 0.005 m at 1350 kg/m³ is 1.6875 kg a tile.
        assertEquals(40.5, quote.materialWeightKg, eps)
        // 42.525 is 40.5 plus 5 %.
        assertEquals(42.525, quote.shippingWeightKg, eps)
        // 24 × 0.00125 m³ × 1.18 = 0.0354 is below 6 packs × 0.0065.
        assertEquals(0.039, quote.shippingVolumeM3, eps)
    }

    @Test
    fun presetShapeWithCutout() {
        val quote = FloorCalculator.calculate(QuoteCases.lShapeWithCutout)
        // Wing 11 × 20 tiles + foot 9 × 11 - the 2 × 2 cut-out = 315; 16 per pack.
        quote.assertColors(mapOf(BLACK to 315), mapOf(BLACK to 20), mapOf(BLACK to 980.0), 19600.0)
        // Tiles are bought in whole packs: 20 × 16 = 320, five more than the layout needs.
        assertEquals(320, quote.purchasePieces)
        // 315 tiles of 0.0625 m² come to 19.6875 m².
        assertEquals(19.6875, quote.geometryAreaM2!!, eps)
        // 0.25 × 0.245 × 0.005 m at 1450 kg/m³ is 0.44406 kg a tile.
        assertEquals(142.1, quote.materialWeightKg, eps)
        assertEquals(20 to 20, quote.gridRows to quote.gridColumns)
    }

    @Test
    fun areaAlone() {
        val quote = FloorCalculator.calculate(QuoteCases.areaOnly)
        // Each colour is priced by its own catalogue variant: black 1430, grey 1700.
        quote.assertColors(mapOf(BLACK to 24, GRAY to 24), mapOf(BLACK to 6, GRAY to 6), mapOf(BLACK to 1430.0, GRAY to 1700.0), 18780.0)
        // 18780 ₽ over 12 m² averages 1565 ₽ per m².
        assertEquals(1565.0, quote.effectivePricePerM2, eps)
        // With no room sizes there is no drawn geometry, so both the area and the grid stay null.
        assertNull(quote.geometryAreaM2)
        assertNull(quote.gridRows)
    }

    @Test
    fun editorRoomWithTwoDesignZones() {
        val quote = FloorCalculator.calculate(QuoteCases.editorRoom)
        // Zone 1: 24 black. Zone 2: 16 yellow border tiles around 8 grey ones (yellow is a coloured tile).
        quote.assertColors(
            mapOf(BLACK to 24, GRAY to 8, YELLOW to 16),
            mapOf(BLACK to 6, GRAY to 2, YELLOW to 4),
            mapOf(BLACK to 1430.0, GRAY to 1700.0, YELLOW to 1810.0),
            8580.0 + 3400.0 + 7240.0,
        )
        // The two zones add up to the 12 m² room. 48 tiles × 1.6875 kg give 81 kg, 12 packs ×
        // 0.0065 m³ give 0.078 m³, and 3 m and 4 m give 6 rows and 8 columns.
        assertEquals(12.0, quote.geometryAreaM2!!, eps)
        assertEquals(81.0, quote.materialWeightKg, eps)
        assertEquals(0.078, quote.shippingVolumeM3, eps)
        assertEquals(6 to 8, quote.gridRows to quote.gridColumns)
    }

    @Test
    fun templateDesign() {
        val quote = FloorCalculator.calculate(QuoteCases.template)
        // Each colour is bought in its own packs: 16 grey fill 4 packs (6800 ₽), 24 black fill 6,
        // and 8 red fill 2 (3620 ₽).
        quote.assertColors(
            mapOf(GRAY to 16, BLACK to 24, RED to 8),
            mapOf(GRAY to 4, BLACK to 6, RED to 2),
            mapOf(GRAY to 1700.0, BLACK to 1430.0, RED to 1810.0),
            6800.0 + 8580.0 + 3620.0,
        )
        assertEquals(48, quote.purchasePieces)
    }

    @Test
    fun wasteGrowsTheGeometry() {
        // 21 % makes every side 1.1 times longer: 3.3 × 2.2 m needs 7 × 5 tiles.
        val quote = FloorCalculator.calculate(QuoteCases.rectangle.copy(wastePercent = 21.0))
        // 6.6 rounds up to 7 columns and 4.4 to 5 rows.
        assertEquals(35, quote.rawPieces)
        // 35 tiles at 4 per pack need 9 packs.
        assertEquals(9, quote.packs)
        assertEquals(6.0, quote.requestedAreaM2, eps)
        // The geometry area still reports the room itself. Only the reserve area grows by 21 %: 6
        // × 1.21 = 7.26.
        assertEquals(6.0, quote.geometryAreaM2!!, eps)
        assertEquals(7.26, quote.areaWithReserveM2, eps)

        val expanded = FloorCalculator.expandedRequest(QuoteCases.editorRoom.copy(wastePercent = 21.0))
        // The expanded request carries the waste in its geometry, so its own waste is zero and is
        // not applied twice.
        assertEquals(0.0, expanded.wastePercent, eps)
        // 12 m² × 1.21 = 14.52 m².
        assertEquals(14.52, FloorGridGeometry.area(expanded)!!, eps)
        // The divider is scaled from the origin: 6000 × 1.1 = 6600, which is still halfway across
        // a room that now runs from 4400 to 8800 mm.
        assertEquals(6_600.0, expanded.designDividers.single().start.x, eps)
    }

    @Test
    fun volumePriceTiers() {
        // 1 m² packs, so the purchased area equals the area asked for.
        listOf(49.0 to 1430.0, 50.0 to 1380.0, 150.0 to 1330.0).forEach { (area, price) ->
            val quote = FloorCalculator.calculate(QuoteCases.areaOnly.copy(areaM2 = area, pattern = FloorPattern.SOLID))
            assertEquals(area, quote.nominalPurchaseAreaM2, eps)
            assertEquals(price, quote.pricePerM2ByColor.getValue(BLACK), eps)
        }
        // Every product of the bundled catalogue gets cheaper from tier to tier.
        DemoCatalog.apply { resetToBundled() }.products.forEach { product ->
            assertTrue(product.id, product.priceFor(0.0) > product.priceFor(50.0) && product.priceFor(50.0) > product.priceFor(150.0))
        }
    }

    @Test
    fun safetyBorderAlternatesRoundTheRing() {
        // 6 × 4 tiles: the 16 tiles of the ring alternate, so 8 of them are yellow.
        val quote = FloorCalculator.calculate(QuoteCases.rectangle.copy(pattern = FloorPattern.SAFETY_BORDER, layoutColorCount = 2, secondaryColor = YELLOW))
        // The ring of a 6 × 4 grid holds 16 tiles and the inner 4 × 2 holds 8. Black takes the
        // inner 8 plus half of the ring.
        assertEquals(mapOf(BLACK to 16, YELLOW to 8), quote.rawPiecesByColor)
    }

    @Test
    fun colourVariantsFollowThePricingFamily() {
        // A red request on the black pix tile is priced by the coloured variant of its family.
        assertEquals("pix500_color_5", DemoCatalog.pricingVariant(QuoteCases.pix, RED).id)
        // No black drops tile: black is priced as the grey one itself.
        val drops = QuoteCases.product("drops500_gray_5")
        assertEquals(drops, DemoCatalog.pricingVariant(drops, BLACK))
        val quote = FloorCalculator.calculate(QuoteCases.areaOnly.copy(product = drops))
        // Both colours are therefore priced at the grey variant's 1910 ₽.
        assertEquals(mapOf(BLACK to 1910.0, GRAY to 1910.0), quote.pricePerM2ByColor)
    }

    @Test
    fun negotiableFrom300SquareMetresOfOneColour() {
        val solid = QuoteCases.areaOnly.copy(pattern = FloorPattern.SOLID)
        val atLimit = FloorCalculator.calculate(solid.copy(areaM2 = 300.0))
        // 300 m² of one solid colour is exactly the limit and already counts as negotiable; 299 m²
        // does not.
        assertEquals(setOf(BLACK), atLimit.negotiableColors)
        assertTrue(atLimit.hasNegotiablePrice)
        assertFalse(FloorCalculator.calculate(solid.copy(areaM2 = 299.0)).hasNegotiablePrice)
    }
}
