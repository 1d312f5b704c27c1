/*
 * Holds every input of a floor layout request: room size and shape, product, up to three colours,
 * pattern settings, per-cell custom colours, room geometry, design zones and waste percent. Two
 * derived getters resolve the colours a layout uses and the design name shown.
 */
package ru.quarivel.floordemo.model

import ru.quarivel.geometryeditor.DesignDivider
import ru.quarivel.geometryeditor.EditableDesignZone
import ru.quarivel.geometryeditor.RoomDocument

/**
 * Every property has a default, so FloorRequest() describes a 5 by 7 m rectangular garage of 35 m²
 * with the first catalog product and a black and red solid pattern.
 */
data class FloorRequest(
    val roomType: RoomType = RoomType.GARAGE,
    val areaM2: Double = 35.0,
    val roomWidthM: Double? = 5.0,
    val roomLengthM: Double? = 7.0,
    val roomShape: RoomShape = RoomShape.RECTANGLE,
    val roomSections: List<RoomSection> = emptyList(),
    val product: Product = DemoCatalog.products.first(),
    val primaryColor: FloorColor = FloorColor.BLACK,
    val secondaryColor: FloorColor = FloorColor.RED,
    val tertiaryColor: FloorColor = FloorColor.YELLOW,
    val layoutColorCount: Int = 2,
    val pattern: FloorPattern = FloorPattern.SOLID,
    val designOrientation: FloorDesignOrientation = FloorDesignOrientation.HORIZONTAL,
    val patternSizeTiles: Int = 1,
    val patternCount: Int = 2,
    val patternDirection: FloorLayoutDirection = FloorLayoutDirection.ALONG,
    val patternPosition: FloorLayoutPosition = FloorLayoutPosition.CENTER,
    val patternSpanPreset: Int = 2,
    val patternOuterBorder: Boolean = false,
    val designTemplateId: String? = null,
    val customSecondaryCells: Set<Int> = emptySet(),
    val customTertiaryCells: Set<Int> = emptySet(),
    val customColors: List<FloorColor> = emptyList(),
    val customCells: Map<Int, FloorColor> = emptyMap(),
    val geometryDocument: RoomDocument? = null,
    val designDividers: List<DesignDivider> = emptyList(),
    val designRectangles: List<EditableDesignZone>? = null,
    val zoneDesigns: List<ZoneDesignAssignment> = emptyList(),
    val wastePercent: Double = 0.0,
) {
    // Custom patterns use their own palette; otherwise the first layoutColorCount of the three colors.
    val layoutColors: List<FloorColor>
        get() = if (pattern == FloorPattern.CUSTOM && customColors.isNotEmpty()) {
            // Used only when non-empty, so an empty custom palette falls back to the three
            // colours.
            customColors
        } else {
            // With the defaults, a count of 2 gives [BLACK, RED]; a count of 0 or 1 still gives
            // [BLACK], and anything above 3 gives all three.
            buildList {
                add(primaryColor)
                if (layoutColorCount >= 2) add(secondaryColor)
                if (layoutColorCount >= 3) add(tertiaryColor)
            }
        }
    /**
     * Looked up again on every read rather than stored.
     */
    val designTemplate: FloorDesignTemplate? get() = FloorDesignCatalog.find(designTemplateId)
    /**
     * A found template's label takes precedence over the pattern's own label.
     */
    val designLabel: String get() = designTemplate?.label ?: pattern.label
}
