/*
 * Tests the editor's action objects, each built from the Compose state holders it reads and writes
 * and then invoked as a function. The holders are fields, so the actions in one test share them,
 * and JUnit gives each test fresh ones. The tests cover template choice, a cut-out with undo and
 * redo, refusal of an invalid drawn contour, vertex snapping on drag, and dividers.
 */
package ru.quarivel.geometryeditor

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorActionsTest {
    private val undo = mutableStateListOf<RoomDocument>()
    private val redo = mutableStateListOf<RoomDocument>()
    private val draft = mutableStateListOf<MmPoint>()
    private val document = mutableStateOf(RoomDocument())
    private val selection = mutableStateOf<Selection?>(null)
    private val placement = mutableStateOf<PlacementDraft?>(null)
    private val tool = mutableStateOf(EditorTool.EDIT)
    private val message = mutableStateOf<String?>(null)
    private val nextId = mutableLongStateOf(1L)
    /**
     * Starts with one divider already present, before any action runs.
     */
    private val dividers = mutableStateOf(listOf(DesignDivider(1, DesignDividerAxis.VERTICAL, MmPoint(0.0, 0.0), MmPoint(0.0, 1.0))))

    /**
     * Builds ChooseTemplate over the shared holders plus fresh zoom, pan and design count, and
     * applies it to the template at once.
     */
    private fun choose(template: RoomTemplate) = ChooseTemplate(
        undo = undo, redo = redo, draftPoints = draft, documentState = document, selectionState = selection,
        placementState = placement, toolState = tool, zoomState = mutableFloatStateOf(2f),
        panState = mutableStateOf(Offset(5f, 5f)), designCountState = mutableStateOf(2),
        designDividersState = dividers, nextIdState = nextId, messageState = message,
    )(template)

    /**
     * Area of the current document in m².
     */
    private fun area() = document.value.areaM2()

    @Test
    fun customTemplateStartsDrawing() {
        choose(RoomTemplate.CUSTOM)
        assertEquals(EditorTool.DRAW_BASE, tool.value)
    }

    @Test
    fun cutOutChangesAreaAndUndoRedoStepThroughIt() {
        choose(RoomTemplate.RECTANGLE)
        // The rectangle template is 12 m², and cutting 1 × 2 m out of it leaves 10 m².
        placement.value = PlacementDraft.Rectangle(1_000.0, 2_000.0, BooleanOperation.CUT)
        // Confirming places the draft at this point, records an undo step and clears the
        // placement.
        ConfirmPlacement(MmPoint(6_000.0, 5_000.0), placement, nextId, document, undo, redo, message, tool)()
        assertEquals(10.0, area(), 1e-9)
        assertNull(placement.value)
        val undoAction = UndoAction(draft, undo, redo, document, selection)
        val redoAction = RedoAction(redo, undo, document, selection)
        undoAction()
        assertEquals(12.0, area(), 1e-9)
        redoAction()
        assertEquals(10.0, area(), 1e-9)
        // Undo after redo goes back again and keeps the step to redo.
        undoAction()
        assertEquals(12.0, area(), 1e-9)
        // The single redo step survives the undo.
        assertEquals(1, redo.size)
    }

    @Test
    fun drawnContourIsRefusedWithItsMessageUntilValid() {
        tool.value = EditorTool.DRAW_BASE
        val finish = FinishCustomContour(draft, message, tool, document, undo, redo, nextId)
        // In this order the edges from (0, 0) to (4 000, 3 000) and from (4 000, 0) to (0, 3 000)
        // cross.
        draft += listOf(MmPoint(0.0, 0.0), MmPoint(4_000.0, 3_000.0), MmPoint(4_000.0, 0.0), MmPoint(0.0, 3_000.0))
        finish()
        assertEquals("Контур пересекает сам себя. Передвиньте проблемный угол", message.value)
        // A refused contour leaves the document empty and the draft untouched.
        assertEquals(RoomDocument(), document.value)
        assertEquals(4, draft.size)
        // Index 3 is removed before index 1 so that index 1 still names the intended point. This
        // leaves (0, 0) and (4 000, 0).
        draft.removeAt(3)
        draft.removeAt(1)
        finish()
        assertEquals("Нужно минимум три угла", message.value)
        // Adding these two gives a 4 × 3 m rectangle, 12 m², with its corners in order.
        draft += listOf(MmPoint(4_000.0, 3_000.0), MmPoint(0.0, 3_000.0))
        finish()
        assertEquals(12.0, area(), 1e-9)
        assertEquals(EditorTool.EDIT, tool.value)
        assertEquals(0, draft.size)
    }

    @Test
    fun dragSnapsToTheMagnetAndIsOneUndoStep() {
        // A 900 mm square added as part 7.
        val square = listOf(MmPoint(8_100.0, 3_600.0), MmPoint(9_000.0, 3_600.0), MmPoint(9_000.0, 4_500.0), MmPoint(8_100.0, 4_500.0))
        val origin = templateDocument(RoomTemplate.RECTANGLE)
            .copy(parts = listOf(RoomPart.Polygon(7L, square, BooleanOperation.ADD)))
        // The magnets are every vertex except vertex 0 of part 7 itself.
        val magnets = otherVertices(origin, 7L, 0)
        // (8 040, 3 520) lies about 45 mm from the vertex at (8 000, 3 500), inside the 100 mm
        // reach, so it snaps there.
        val (point, target) = magnetToVertex(MmPoint(8_040.0, 3_520.0), magnets, 100.0)
        assertEquals(MmPoint(8_000.0, 3_500.0), target)
        val dragged = movePolygonVertex(origin, 7L, 0, point)
        assertEquals(MmPoint(8_000.0, 3_500.0), polygonFor(dragged, 7L)!![0])
        // (8 070, 3 600) lies about 122 mm from that vertex, beyond 100 mm, so there is no target.
        assertNull(magnetToVertex(MmPoint(8_070.0, 3_600.0), magnets, 100.0).second)

        val snapTarget = mutableStateOf(target)
        document.value = dragged
        // The whole drag becomes one undo step holding the document from before the drag, and the
        // snap marker is cleared.
        FinishDrag(undo, redo, mutableStateOf(origin), document, snapTarget)()
        assertEquals(listOf(origin), undo.toList())
        assertNull(snapTarget.value)
    }

    @Test
    fun dividersSplitTheRoomAndMayNotCrossInside() {
        val room = templateDocument(RoomTemplate.RECTANGLE).geometry()!!
        // Three zones over the 12 m² rectangle template give 4 m² each.
        val split = initialDesignDividers(room, 3)
        renderDividerDesignZones(room, split).forEach { assertEquals(4.0, it.area / 1_000_000.0, 0.01) }
        val transform = ViewTransform(0.1f, Offset.Zero)
        // Pressing exactly on the first divider's start in screen coordinates must hit its START
        // handle.
        val hit = findDividerHit(room, split, transform, transform.toScreen(split[0].start), 0, 54f, 20f)
        assertEquals(DividerHit(0, DividerDragHandle.START), hit)
        assertFalse(designDividersCrossInsideRoom(room, split))
        // Adding a horizontal divider across the vertical ones makes the crossing check true.
        assertTrue(designDividersCrossInsideRoom(room, split + DesignDivider(9, DesignDividerAxis.HORIZONTAL, MmPoint(4_000.0, 5_000.0), MmPoint(8_000.0, 5_000.0))))
    }
}
