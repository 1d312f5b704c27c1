/*
 * Holds one zone's floor design choices: three colors, the pattern with its size, count, direction
 * and placement, an optional template id and per-cell color overrides.
 */
package ru.quarivel.floordemo.model

data class ZoneDesignAssignment(
    val zoneIndex: Int,
    val primaryColor: FloorColor,
    val secondaryColor: FloorColor,
    val tertiaryColor: FloorColor,
    val layoutColorCount: Int,
    val pattern: FloorPattern,
    val designOrientation: FloorDesignOrientation,
    val patternSizeTiles: Int,
    val patternCount: Int,
    val patternDirection: FloorLayoutDirection,
    val patternPosition: FloorLayoutPosition,
    val patternSpanPreset: Int,
    val patternOuterBorder: Boolean,
    val designTemplateId: String?,
    val customSecondaryCells: Set<Int>,
    val customTertiaryCells: Set<Int>,
    val customColors: List<FloorColor> = emptyList(),
    val customCells: Map<Int, FloorColor> = emptyMap(),
) {
    /**
     * Uses the catalog template's label for designTemplateId, and falls back to the pattern's own
     * label when that lookup returns null.
     */
    val designLabel: String
        get() = FloorDesignCatalog.find(designTemplateId)?.label ?: pattern.label
}
