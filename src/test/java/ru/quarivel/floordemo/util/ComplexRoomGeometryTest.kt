/*
 * Checks how ComplexRoomGeometry turns a RoomDocument into a room polygon shifted to the origin,
 * splits it into zones when there are no dividers, and lays a grid of tiles over each zone.
 */
package ru.quarivel.floordemo.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.model.withZoneCount
import ru.quarivel.geometryeditor.BooleanOperation
import ru.quarivel.geometryeditor.MmPoint
import ru.quarivel.geometryeditor.RoomDocument
import ru.quarivel.geometryeditor.RoomPart

class ComplexRoomGeometryTest {
    /**
     * Corners in order: left-top, right-top, right-bottom, left-bottom.
     */
    private fun rect(left: Double, top: Double, right: Double, bottom: Double) =
        listOf(MmPoint(left, top), MmPoint(right, top), MmPoint(right, bottom), MmPoint(left, bottom))

    @Test
    fun zonesWithoutDividersFollowTheZoneDesigns() {
        // A default request has no geometry document, so there is no room and there are no zones.
        assertNull(ComplexRoomGeometry.room(FloorRequest()))
        assertTrue(ComplexRoomGeometry.zones(FloorRequest()).isEmpty())

        // A 4 × 3 m room at (1 m, 1 m) with a 1 × 1 m bay added on its right.
        val document = RoomDocument(
            rect(1_000.0, 1_000.0, 5_000.0, 4_000.0),
            listOf(RoomPart.Polygon(1, rect(5_000.0, 1_000.0, 6_000.0, 2_000.0), BooleanOperation.ADD)),
        )
        val request = FloorRequest(geometryDocument = document)
        val room = ComplexRoomGeometry.room(request)!!
        // The document starts at 1 000 mm, yet the room's minimum x is 0. Its area is 12 m² of
        // room plus 1 m² of bay, or 13 000 000 mm².
        assertEquals(0.0, room.envelopeInternal.minX, 0.0)
        assertEquals(13_000_000.0, room.area, 1.0)
        assertEquals(1, ComplexRoomGeometry.zones(request).size)

        // Two zones: the main room, then the bay, each on its own grid of 500 mm tiles.
        val grids = ComplexRoomGeometry.zoneGrids(request.withZoneCount(2), 0.5)
        assertEquals(listOf(12_000_000.0, 1_000_000.0), grids.map { it.geometry.area })
        // 12 m² of 0.25 m² tiles gives 48, and the 1 m² bay gives 4.
        assertEquals(listOf(48, 4), grids.map { it.activeCells.size })
        // The bay starts at 5 000 mm, less the 1 000 mm shift, which is 4.0 m.
        assertEquals(4.0, grids[1].spec.originXM, 1e-9)
        // 1 m of bay over 0.5 m tiles gives 2 rows and 2 columns.
        assertEquals(2 to 2, grids[1].spec.rows to grids[1].spec.columns)
    }
}
