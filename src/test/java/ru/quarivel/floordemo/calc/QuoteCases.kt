package ru.quarivel.floordemo.calc

import ru.quarivel.floordemo.model.DemoCatalog
import ru.quarivel.floordemo.model.FloorColor
import ru.quarivel.floordemo.model.FloorPattern
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.model.RoomSection
import ru.quarivel.floordemo.model.RoomShape
import ru.quarivel.floordemo.model.withDesignForZone
import ru.quarivel.geometryeditor.DesignDivider
import ru.quarivel.geometryeditor.DesignDividerAxis
import ru.quarivel.geometryeditor.MmPoint
import ru.quarivel.geometryeditor.RoomTemplate
import ru.quarivel.geometryeditor.templateDocument

/** Five rooms shared by the quote and the drawing tests. */
internal object QuoteCases {
    // The bundled list: a site test in the same Robolectric sandbox may have loaded the site's.
    fun product(id: String) = DemoCatalog.run { resetToBundled(); products.first { it.id == id } }

    // 500 mm tiles, 4 per 1 m² pack, 1430 / 1380 / 1330 ₽; grey 1700, coloured 1810 from 0 m².
    val pix = product("pix500_black_5")

    // 3 × 2 m: 6 × 4 tiles.
    val rectangle = FloorRequest(areaM2 = 6.0, roomWidthM = 3.0, roomLengthM = 2.0, product = pix, layoutColorCount = 1)

    // L of 5 × 5 m (wing x < 2.75 m, foot y ≥ 2.25 m) with a 0.5 × 0.5 m cut-out at (1, 1), 250 mm tiles.
    val lShapeWithCutout = FloorRequest(
        areaM2 = 19.6875, roomWidthM = 5.0, roomLengthM = 5.0, roomShape = RoomShape.L_SHAPE,
        roomSections = listOf(RoomSection(1.0, 1.0, 0.5, 0.5, cutout = true)),
        product = product("metal250_black_5"), layoutColorCount = 1,
    )

    // 12 m² alone: 48 tiles on an inferred 8 × 6 grid, checker black / grey.
    val areaOnly = FloorRequest(
        areaM2 = 12.0, roomWidthM = null, roomLengthM = null, product = pix,
        pattern = FloorPattern.CHECKER, primaryColor = FloorColor.BLACK, secondaryColor = FloorColor.GRAY,
    )

    // The editor's 4 × 3 m rectangle (drawn at 4000, 3500 mm) split at x = 6000 into two 2 × 3 m
    // zones of 4 × 6 tiles: solid black, and a grey field in a one-tile yellow border.
    val editorRoom: FloorRequest = FloorRequest(
        areaM2 = 12.0, roomWidthM = 4.0, roomLengthM = 3.0, product = pix,
        geometryDocument = templateDocument(RoomTemplate.RECTANGLE),
        designDividers = listOf(
            DesignDivider(1, DesignDividerAxis.VERTICAL, MmPoint(6_000.0, 3_500.0), MmPoint(6_000.0, 6_500.0)),
        ),
    ).let { base ->
        base.withDesignForZone(0, base.copy(primaryColor = FloorColor.BLACK, layoutColorCount = 1))
            .withDesignForZone(
                1,
                base.copy(pattern = FloorPattern.BORDER, primaryColor = FloorColor.GRAY, secondaryColor = FloorColor.YELLOW),
            )
    }

    // 4 × 3 m = 8 × 6 tiles, the 8 × 6 "frame_field" design one digit per tile:
    // 16 grey (0), 24 black (1), 8 red (2).
    val template = FloorRequest(
        areaM2 = 12.0, roomWidthM = 4.0, roomLengthM = 3.0, product = pix,
        pattern = FloorPattern.TEMPLATE, designTemplateId = "frame_field", layoutColorCount = 3,
        primaryColor = FloorColor.GRAY, secondaryColor = FloorColor.BLACK, tertiaryColor = FloorColor.RED,
    )
}
