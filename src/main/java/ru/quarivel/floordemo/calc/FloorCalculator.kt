/*
 * Turns a flooring request into a priced quote. The waste percentage is first folded into the room
 * geometry by expandedRequest. calculate then builds a plank grid from known room dimensions, or
 * infers one from area alone with inferredGrid. The layout engine splits the grid into counts per
 * colour, either for the whole room or for each zone. Those counts are rounded up to whole packs
 * per colour, and area, price, weight and volume are all derived from the packs.
 */
package ru.quarivel.floordemo.calc

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sqrt

import ru.quarivel.floordemo.model.DemoCatalog
import ru.quarivel.floordemo.model.FloorColor
import ru.quarivel.floordemo.model.FloorQuote
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.model.designForZone
import ru.quarivel.floordemo.util.ComplexRoomGeometry
import ru.quarivel.floordemo.util.FloorGridGeometry
import ru.quarivel.floordemo.util.FloorLayoutEngine
import ru.quarivel.geometryeditor.MmBounds
import ru.quarivel.geometryeditor.MmPoint
import ru.quarivel.geometryeditor.RoomPart

object FloorCalculator {
    /**
     * Запас переносится в геометрию: все размеры увеличиваются пропорционально,
     * чтобы площадь, зоны укладки и расчёт плиток оставались одним контуром,
     * а процент запаса в результате обнуляется.
     */
    fun expandedRequest(request: FloorRequest): FloorRequest {
        if (request.wastePercent <= 0.0) return request
        // Area grows with the square of the linear factor. For example, wastePercent 21 gives
        // sqrt(1.21) = 1.1, so a 10 m² room becomes 12.1 m².
        val linearFactor = sqrt(1.0 + request.wastePercent / 100.0)
        return request.copy(
            areaM2 = request.areaM2 * linearFactor * linearFactor,
            roomWidthM = request.roomWidthM?.times(linearFactor),
            roomLengthM = request.roomLengthM?.times(linearFactor),
            roomSections = request.roomSections.map {
                it.copy(
                    xM = it.xM * linearFactor,
                    yM = it.yM * linearFactor,
                    widthM = it.widthM * linearFactor,
                    lengthM = it.lengthM * linearFactor
                )
            },
            geometryDocument = request.geometryDocument?.let { document ->
                document.copy(
                    base = document.base.map { it.expandedFor(linearFactor) },
                    parts = document.parts.map { part ->
                        when (part) {
                            is RoomPart.Polygon -> part.copy(
                                points = part.points.map { it.expandedFor(linearFactor) }
                            )
                            is RoomPart.Circle -> part.copy(
                                center = part.center.expandedFor(linearFactor),
                                radiusMm = part.radiusMm * linearFactor
                            )
                        }
                    }
                )
            },
            designDividers = request.designDividers.map {
                it.copy(
                    start = it.start.expandedFor(linearFactor),
                    end = it.end.expandedFor(linearFactor)
                )
            },
            designRectangles = request.designRectangles?.map {
                it.copy(bounds = MmBounds(it.bounds.left * linearFactor, it.bounds.top * linearFactor, it.bounds.right * linearFactor, it.bounds.bottom * linearFactor))
            },
            wastePercent = 0.0
        )
    }

    /**
     * Scales about the origin (0,0), so offsets between parts grow by the same factor as their
     * sizes.
     */
    private fun MmPoint.expandedFor(linearFactor: Double): MmPoint =
        MmPoint(x * linearFactor, y * linearFactor)

    fun calculate(originalRequest: FloorRequest): FloorQuote {
        // After expansion, wastePercent is at most zero, so the reserveMultiplier computed below
        // works out to 1.0. The reserve is carried by the enlarged geometry instead.
        val request = expandedRequest(originalRequest)
        val product = request.product
        val pitchM = product.coveragePitchMm / 1000.0
        val widthM = request.roomWidthM?.takeIf { it > 0.0 }
        val lengthM = request.roomLengthM?.takeIf { it > 0.0 }
        val geometryArea = if (widthM != null && lengthM != null) {
            FloorGridGeometry.area(request)
        } else {
            null
        }

        val planksFromRectangularFit: Int?
        val rowCount: Int
        val columnCount: Int
        val spec: FloorGridGeometry.Spec?
        val activeCells: Set<Int>?
        val zoneGrids: List<ComplexRoomGeometry.ZoneGrid>?
        val recommendedQuantityM2: Double

        // The grid branch runs only when both width and length are positive. Otherwise the plan
        // falls back to a grid inferred from the area alone.
        if (widthM != null && lengthM != null) {
            val geometryEnvelope = FloorGridGeometry.envelope(request)
            // When there is no geometry envelope, the plain width × length rectangle is used as
            // the envelope.
            val rectangularEnvelope = geometryEnvelope ?: (widthM to lengthM)
            val recommendedGrid = FloorGridGeometry.forRoom(
                rectangularEnvelope.first,
                rectangularEnvelope.second,
                pitchM,
            )
            spec = recommendedGrid
            // The area is floored at 0.01 m² so the piece and pack divisions below never start
            // from zero.
            recommendedQuantityM2 = kotlin.math.max(
                0.01,
                geometryArea ?: (recommendedGrid.usableWidthM * recommendedGrid.usableLengthM),
            )
            rowCount = recommendedGrid.rows
            columnCount = recommendedGrid.columns
            val rectangularActiveCells = FloorGridGeometry.activeCellKeys(
                request,
                recommendedGrid,
                pitchM,
            )
            // Complex zones are used only when a geometry document exists and yields at least one
            // zone. An empty result falls back to the rectangular fit.
            val complexZones = request.geometryDocument?.let {
                ComplexRoomGeometry.zoneGrids(request, pitchM).takeIf { zones -> zones.isNotEmpty() }
            }
            zoneGrids = complexZones
            // Rectangular active cells are dropped when zones exist, so the layout step reads
            // cells from the zone grids only.
            activeCells = rectangularActiveCells.takeIf { complexZones == null }
            // With zones, the plank count is the total number of active cells summed over all
            // zones.
            planksFromRectangularFit = if (complexZones != null) {
                complexZones.sumOf { it.activeCells.size }
            } else {
                rectangularActiveCells.size
            }
        } else {
            spec = null
            zoneGrids = null
            activeCells = null
            planksFromRectangularFit = null
            recommendedQuantityM2 = kotlin.math.max(0.01, request.areaM2)
            // With no usable dimensions there are no real cells. Rows and columns come from a grid
            // of near 4:3 proportions.
            val (inferredColumns, inferredRows) = inferredGrid(recommendedQuantityM2, product.coveragePitchMm)
            columnCount = inferredColumns
            rowCount = inferredRows
        }

        // If no fit was made, planks are the area divided by the coverage per piece, rounded up
        // and at least 1. For example, 10 m² at 0.25 m² per piece gives 40.
        val geometricPlanks = planksFromRectangularFit
            ?: ceil(recommendedQuantityM2 / product.coverageAreaPerPieceM2).toInt().coerceAtLeast(1)
        val reserveMultiplier = 1.0 + request.wastePercent.coerceAtLeast(0.0) / 100.0
        val rawByColor = linkedMapOf<FloorColor, Int>()
        val layoutPieces = linkedMapOf<FloorColor, Int>()
        if (zoneGrids?.isNotEmpty() == true) {
            zoneGrids.forEachIndexed { zoneIndex, zoneGrid ->
                val zoneRequest = if (zoneGrids.size == 1) request else request.designForZone(zoneIndex)
                val zoneCounts = FloorLayoutEngine.patternColorCounts(
                    zoneRequest,
                    zoneGrid.spec.rows,
                    zoneGrid.spec.columns,
                    zoneGrid.activeCells.size,
                    zoneGrid.activeCells,
                )
                // Counts are matched to layoutColors by position, and a missing index counts as 0.
                // The same colour appearing in several zones is merged under one key, and
                // linkedMapOf keeps the order in which colours were first seen.
                zoneRequest.layoutColors.forEachIndexed { index, color ->
                    val count = zoneCounts.getOrElse(index) { 0 }
                    if (count > 0) layoutPieces[color] = (layoutPieces[color] ?: 0) + count
                }
            }
        } else {
            // Here activeCells is null in the area-only branch, so the layout engine receives
            // geometricPlanks as the slot count without a cell set.
            val activeSlotCounts = FloorLayoutEngine.patternColorCounts(
                request,
                rowCount,
                columnCount,
                geometricPlanks,
                activeCells,
            )
            request.layoutColors.forEachIndexed { index, color ->
                val count = activeSlotCounts.getOrElse(index) { 0 }
                if (count > 0) layoutPieces[color] = (layoutPieces[color] ?: 0) + count
            }
        }
        // Запас применяется к сумме плиток каждого цвета по всем зонам.
        layoutPieces.forEach { (color, pieces) ->
            val rawPieces = ceil(pieces * reserveMultiplier).toInt()
            if (rawPieces > 0) rawByColor[color] = (rawByColor[color] ?: 0) + rawPieces
        }
        val rawPlanks = rawByColor.values.sum()

        val packsByColor = rawByColor.mapValues { (color, pieces) ->
            val pricingVariant = DemoCatalog.pricingVariant(product, color)
            // Packs are rounded up and are at least 1 per colour. For example, 45 pieces at 20 per
            // pack gives 3 packs and 60 purchased pieces.
            ceil(pieces.toDouble() / pricingVariant.packPieces).toInt().coerceAtLeast(1)
        }
        val purchasedByColor = packsByColor.mapValues { (color, packs) ->
            packs * DemoCatalog.pricingVariant(product, color).packPieces
        }
        val totalPacks = packsByColor.values.sum()
        val totalPurchased = purchasedByColor.values.sum()

        // Purchased area is based on the nominal pack area of the colour's variant, not on pieces
        // × coverage.
        val purchasedAreaByColor = packsByColor.mapValues { (color, packs) ->
            packs * DemoCatalog.pricingVariant(product, color).nominalPackAreaM2
        }
        val totalAreaM2 = purchasedAreaByColor.values.sum()

        // priceFor receives that colour's purchased area. The result is multiplied by area below,
        // so it acts as a price per m².
        val priceByColor = purchasedAreaByColor.mapValues { (color, areaM2) ->
            DemoCatalog.pricingVariant(product, color).priceFor(areaM2)
        }
        val totalProductPrice = purchasedAreaByColor.map { (color, areaM2) ->
            areaM2 * priceByColor.getValue(color)
        }.sum()
        // The average is weighted by purchased area across colours. With no area, it falls back to
        // the product's price for 0 m².
        val weightedAveragePricePerM2 = if (totalAreaM2 > 0.0) {
            totalProductPrice / totalAreaM2
        } else {
            product.priceFor(0.0)
        }

        val estimatedWeightKg = totalPurchased * product.materialWeightPerPieceKg
        // Freight weight is the material weight increased by 5%.
        val freightWeightKg = estimatedWeightKg * 1.05
        val rawVolume = totalPurchased * product.materialVolumePerPieceM3
        // Volume is the larger of 1.18 × the raw piece volume and 0.0065 m³ per pack.
        val estimatedVolumeM3 = maxOf(rawVolume * 1.18, totalPacks * 0.0065)
        val negotiableAreaM2 = 300.0
        // Colours whose purchased area reaches 300 m² are collected separately in the quote.
        val negotiableColors = purchasedAreaByColor
            .filter { (_, areaM2) -> areaM2 >= negotiableAreaM2 }
            .keys

        return FloorQuote(
            originalRequest.areaM2,
            geometryArea?.let {
                // Dividing by the original waste factor recovers the unexpanded geometric area.
                // For example, 12.1 / 1.21 = 10 m².
                it / (1.0 + originalRequest.wastePercent.coerceAtLeast(0.0) / 100.0)
            },
            recommendedQuantityM2 * reserveMultiplier,
            rawPlanks,
            totalPurchased,
            totalPacks,
            rawByColor,
            purchasedByColor,
            packsByColor,
            purchasedAreaByColor,
            priceByColor,
            purchasedAreaByColor.mapValues { (color, area) ->
                area * priceByColor.getValue(color)
            },
            totalAreaM2,
            weightedAveragePricePerM2,
            estimatedWeightKg,
            freightWeightKg,
            estimatedVolumeM3,
            totalProductPrice,
            spec?.rows,
            spec?.columns,
            negotiableColors,
        )
    }

    /**
     * Returns columns and rows from inferredGrid multiplied by the pitch in metres, as width then
     * length.
     */
    fun inferredDimensions(areaM2: Double, coveragePitchMm: Int): Pair<Double, Double> {
        val pitchM = coveragePitchMm.coerceAtLeast(1) / 1000.0
        val columnsAndRows = inferredGrid(areaM2, coveragePitchMm)
        return columnsAndRows.first * pitchM to columnsAndRows.second * pitchM
    }

    /** Сетка подбирается с соотношением сторон, ближайшим к 4:3. */
    fun inferredGrid(areaM2: Double, coveragePitchMm: Int): Pair<Int, Int> {
        // Area is floored at 0.1 m² and pitch at 1 mm, so both the division and the piece count
        // stay positive.
        val area = areaM2.coerceAtLeast(0.1)
        val pitchM = coveragePitchMm.coerceAtLeast(1) / 1000.0
        val estimatedPieces = ceil(area / (pitchM * pitchM)).toInt().coerceAtLeast(1)
        var bestColumns = estimatedPieces
        var bestRows = 1
        var bestScore = Double.MAX_VALUE
        val preferredRatio = 4.0 / 3.0
        // Rows run only up to sqrt(pieces), so each divisor pair gives columns ≥ rows. For
        // example, 1.2 m² at a 200 mm pitch gives 30 pieces. The divisor pairs 30×1, 15×2, 10×3
        // and 6×5 have ratios 30, 7.5, 3.33 and 1.2, so the result is 6 columns × 5 rows.
        for (r in 1..sqrt(estimatedPieces.toDouble()).toInt().coerceAtLeast(1)) {
            if (estimatedPieces % r != 0) continue
            val c = estimatedPieces / r
            val score = abs(c.toDouble() / r - preferredRatio)
            // The strict comparison keeps the smaller row count on a tie. A prime piece count has
            // no divisor but 1, so the result stays at pieces × 1 row.
            if (score < bestScore) {
                bestScore = score
                bestColumns = c
                bestRows = r
            }
        }
        return bestColumns to bestRows
    }

}
