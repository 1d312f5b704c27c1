/*
 * Adapts chooseTemplate to the (RoomTemplate) -> Unit shape, so a template picker can call it with
 * only the chosen template while this object supplies everything else. It holds thirteen state
 * holders: the undo and redo history, draft points, document, selection, placement, tool, zoom and
 * pan, design count and dividers, the id counter and the message.
 */
package ru.quarivel.geometryeditor

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

internal class ChooseTemplate(
    private val undo: SnapshotStateList<RoomDocument>,
    private val redo: SnapshotStateList<RoomDocument>,
    private val draftPoints: SnapshotStateList<MmPoint>,
    private val documentState: MutableState<RoomDocument>,
    private val selectionState: MutableState<Selection?>,
    private val placementState: MutableState<PlacementDraft?>,
    private val toolState: MutableState<EditorTool>,
    private val zoomState: MutableFloatState,
    private val panState: MutableState<Offset>,
    private val designCountState: MutableState<Int>,
    private val designDividersState: MutableState<List<DesignDivider>>,
    private val nextIdState: MutableLongState,
    private val messageState: MutableState<String?>,
) : (RoomTemplate) -> Unit {
    /**
     * Each call forwards the same held containers plus the template given at call time, so one
     * instance can be reused across picks.
     */
    override fun invoke(template: RoomTemplate) = chooseTemplate(
        undo = undo,
        redo = redo,
        draftPoints = draftPoints,
        documentState = documentState,
        selectionState = selectionState,
        placementState = placementState,
        toolState = toolState,
        zoomState = zoomState,
        panState = panState,
        designCountState = designCountState,
        designDividersState = designDividersState,
        nextIdState = nextIdState,
        messageState = messageState,
        template = template,
    )
}
