/*
 * Keeps per-zone design overrides on an immutable FloorRequest. The request's top-level design
 * fields serve as the working design, and ZoneDesignAssignment entries in zoneDesigns hold copies
 * of those fields for individual zones. designForZone copies a zone's entry onto the top-level
 * fields, and withDesignForZone stores the fields back into an entry. withZoneCount resizes the
 * entry list to the zone count.
 */
package ru.quarivel.floordemo.model

fun FloorRequest.designForZone(zoneIndex: Int): FloorRequest {
    // If the zone has no assignment, the receiver is returned unchanged, so the zone shows the
    // top-level design.
    val design = zoneDesigns.firstOrNull { it.zoneIndex == zoneIndex } ?: return this
    return copy(
        primaryColor = design.primaryColor,
        secondaryColor = design.secondaryColor,
        tertiaryColor = design.tertiaryColor,
        layoutColorCount = design.layoutColorCount,
        pattern = design.pattern,
        designOrientation = design.designOrientation,
        patternSizeTiles = design.patternSizeTiles,
        patternCount = design.patternCount,
        patternDirection = design.patternDirection,
        patternPosition = design.patternPosition,
        patternSpanPreset = design.patternSpanPreset,
        patternOuterBorder = design.patternOuterBorder,
        designTemplateId = design.designTemplateId,
        customSecondaryCells = design.customSecondaryCells,
        customTertiaryCells = design.customTertiaryCells,
        customColors = design.customColors,
        customCells = design.customCells,
    )
}

fun FloorRequest.withDesignForZone(zoneIndex: Int, designRequest: FloorRequest): FloorRequest {
    val assignment = ZoneDesignAssignment(
        zoneIndex = zoneIndex,
        primaryColor = designRequest.primaryColor,
        secondaryColor = designRequest.secondaryColor,
        tertiaryColor = designRequest.tertiaryColor,
        layoutColorCount = designRequest.layoutColorCount,
        pattern = designRequest.pattern,
        designOrientation = designRequest.designOrientation,
        patternSizeTiles = designRequest.patternSizeTiles,
        patternCount = designRequest.patternCount,
        patternDirection = designRequest.patternDirection,
        patternPosition = designRequest.patternPosition,
        patternSpanPreset = designRequest.patternSpanPreset,
        patternOuterBorder = designRequest.patternOuterBorder,
        designTemplateId = designRequest.designTemplateId,
        customSecondaryCells = designRequest.customSecondaryCells,
        customTertiaryCells = designRequest.customTertiaryCells,
        customColors = designRequest.customColors,
        customCells = designRequest.customCells,
    )
    // Any earlier entry for the zone is removed first, so each zone has at most one assignment;
    // the new one is appended at the end.
    val kept = zoneDesigns.filterNot { it.zoneIndex == zoneIndex }
    return copy(zoneDesigns = kept + assignment)
}

fun FloorRequest.withZoneCount(count: Int): FloorRequest {
    // The count is clamped to 1..10.
    val safeCount = count.coerceIn(1, 10)
    // With one zone only the top-level design is used, so all per-zone entries are dropped.
    if (safeCount == 1) return copy(zoneDesigns = emptyList())
    // Entries for zones outside the new range are dropped. Each zone still missing an entry gets a
    // copy of the receiver's top-level design. For example, count 3 with entries for zones 0 and 5
    // keeps zone 0 and adds zones 1 and 2.
    var updated = copy(zoneDesigns = zoneDesigns.filter { it.zoneIndex in 0 until safeCount })
    for (i in 0 until safeCount) {
        if (updated.zoneDesigns.none { it.zoneIndex == i }) {
            updated = updated.withDesignForZone(i, this)
        }
    }
    return updated
}
