package ru.quarivel.floordemo.util

import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.util.AffineTransformation
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.geometryeditor.RoomDocument
import ru.quarivel.geometryeditor.geometry
import ru.quarivel.geometryeditor.rectangleGeometry
import ru.quarivel.geometryeditor.renderDividerDesignZones
import ru.quarivel.geometryeditor.renderEditableDesignZones
import ru.quarivel.geometryeditor.splitDocumentIntoDesignZones

object ComplexRoomGeometry {
    data class ZoneGrid(
        val geometry: Geometry,
        val spec: FloorGridGeometry.Spec,
        val activeCells: Set<Int>,
    )

    // FloorGridGeometry asks for the room once per tile, so the last one built is kept.
    @Volatile
    private var last: Pair<RoomDocument, Geometry?>? = null

    // The editor draws anywhere on its sheet; the floor grid starts at the room's top-left corner,
    // so everything is shifted by the room envelope's minimum.
    fun room(request: FloorRequest): Geometry? {
        val document = request.geometryDocument ?: return null
        last?.let { (cached, room) -> if (cached === document) return room }
        val room = document.geometry()?.takeUnless { it.isEmpty }?.let { toOrigin(it).transform(it) }
        last = document to room
        return room
    }

    // Zone order matches designForZone / withDesignForZone indices.
    fun zones(request: FloorRequest): List<Geometry> {
        val document = request.geometryDocument ?: return emptyList()
        val room = document.geometry()?.takeUnless { it.isEmpty } ?: return emptyList()
        val zones = when {
            request.designRectangles != null -> renderEditableDesignZones(room, request.designRectangles)
            request.designDividers.isNotEmpty() -> renderDividerDesignZones(room, request.designDividers)
            request.zoneDesigns.isNotEmpty() -> splitDocumentIntoDesignZones(document, request.zoneDesigns.size)
            else -> listOf(room)
        }
        val shift = toOrigin(room)
        return zones.map { shift.transform(it) }
    }

    // Each zone is laid out as a plain room of its own: a grid over its envelope, keeping the
    // cells that overlap the zone.
    fun zoneGrids(request: FloorRequest, pitchM: Double): List<ZoneGrid> = zones(request).map { zone ->
        val envelope = zone.envelopeInternal
        val local = FloorGridGeometry.forRoom(envelope.width / 1000.0, envelope.height / 1000.0, pitchM)
        val spec = local.copy(
            originXM = local.originXM + envelope.minX / 1000.0,
            originYM = local.originYM + envelope.minY / 1000.0,
        )
        val cells = buildSet {
            repeat(spec.rows) { row ->
                repeat(spec.columns) { col ->
                    val left = (spec.originXM + col * pitchM) * 1000.0
                    val top = (spec.originYM + row * pitchM) * 1000.0
                    val cell = rectangleGeometry(left, top, left + pitchM * 1000.0, top + pitchM * 1000.0)
                    // Same tolerance as FloorGridGeometry.activeCellKeys, in m².
                    val overlap = runCatching { zone.intersection(cell).area / 1_000_000.0 }.getOrDefault(0.0)
                    if (overlap > 1.0e-9) add(FloorLayoutEngine.cellKey(row, col))
                }
            }
        }
        ZoneGrid(zone, spec, cells)
    }

    private fun toOrigin(room: Geometry): AffineTransformation =
        AffineTransformation.translationInstance(-room.envelopeInternal.minX, -room.envelopeInternal.minY)
}
