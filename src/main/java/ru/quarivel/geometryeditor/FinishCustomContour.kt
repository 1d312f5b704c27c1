/*
 * Wraps finishCustomContour as a no-argument callback over the draft points, message, tool,
 * document, undo and redo history and id counter.
 */
package ru.quarivel.geometryeditor

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class FinishCustomContour(
    private val draftPoints: SnapshotStateList<MmPoint>,
    private val messageState: MutableState<String?>,
    private val toolState: MutableState<EditorTool>,
    private val documentState: MutableState<RoomDocument>,
    private val undo: SnapshotStateList<RoomDocument>,
    private val redo: SnapshotStateList<RoomDocument>,
    private val nextIdState: MutableLongState,
) : () -> Unit {
    /**
     * The same state containers are passed on every call, so a second call works on whatever those
     * states hold by then.
     */
    override fun invoke() = finishCustomContour(
        draftPoints = draftPoints,
        messageState = messageState,
        toolState = toolState,
        documentState = documentState,
        undo = undo,
        redo = redo,
        nextIdState = nextIdState,
    )
}
