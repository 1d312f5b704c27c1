/*
 * Wraps undoAction as a no-argument callback. Unlike RedoAction, it also holds the draft points,
 * along with both history lists, the document and the selection.
 */
package ru.quarivel.geometryeditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class UndoAction(
    private val draftPoints: SnapshotStateList<MmPoint>,
    private val undo: SnapshotStateList<RoomDocument>,
    private val redo: SnapshotStateList<RoomDocument>,
    private val documentState: MutableState<RoomDocument>,
    private val selectionState: MutableState<Selection?>,
) : () -> Unit {
    /**
     * Forwards the held containers unchanged on every call.
     */
    override fun invoke() = undoAction(
        draftPoints = draftPoints,
        undo = undo,
        redo = redo,
        documentState = documentState,
        selectionState = selectionState,
    )
}
