/*
 * Checks that CustomFloorPainting.prepare turns a patterned request into a CUSTOM one that paints
 * every cell as before, and that paint recolours a single cell.
 */
package ru.quarivel.floordemo.util

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.quarivel.floordemo.model.FloorColor
import ru.quarivel.floordemo.model.FloorPattern
import ru.quarivel.floordemo.model.FloorRequest

class CustomFloorPaintingTest {
    @Test
    fun prepareKeepsTheLayoutAndPaintRecoloursOneCell() {
        // The custom secondary cell at (0, 0) is there to show that prepare clears that set yet
        // keeps each cell's colour.
        val checker = FloorRequest(
            pattern = FloorPattern.CHECKER, primaryColor = FloorColor.BLACK, secondaryColor = FloorColor.GRAY,
            customSecondaryCells = setOf(FloorLayoutEngine.cellKey(0, 0)),
        )
        // Prepares a 2 × 2 grid, and the loop below compares the colour index of every cell with
        // the checker's.
        val custom = CustomFloorPainting.prepare(checker, 2, 2)
        assertEquals(FloorPattern.CUSTOM, custom.pattern)
        assertEquals(emptySet<Int>(), custom.customSecondaryCells)
        // The request's colours first, then the rest the product family offers (all five here).
        assertEquals(FloorColor.entries.toList(), custom.layoutColors)
        repeat(2) { row ->
            repeat(2) { col ->
                assertEquals(
                    FloorLayoutEngine.colorIndex(checker, row, col, 2, 2),
                    FloorLayoutEngine.colorIndex(custom, row, col, 2, 2),
                )
            }
        }

        // Painting does not shrink layoutColors. Cell (1, 1) gets index 3, while neighbour (0, 1)
        // keeps the index it had.
        val painted = CustomFloorPainting.paint(custom, 1, 1, FloorColor.RED)
        assertEquals(FloorColor.entries.toList(), painted.layoutColors)
        assertEquals(3, FloorLayoutEngine.colorIndex(painted, 1, 1, 2, 2))
        assertEquals(FloorLayoutEngine.colorIndex(custom, 0, 1, 2, 2), FloorLayoutEngine.colorIndex(painted, 0, 1, 2, 2))
    }
}
