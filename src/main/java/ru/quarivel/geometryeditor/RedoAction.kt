/*
 * Wraps redoAction as a no-argument callback over both history lists, the document and the
 * selection.
 */
package ru.quarivel.geometryeditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RedoAction(
    private val redo: SnapshotStateList<RoomDocument>,
    private val undo: SnapshotStateList<RoomDocument>,
    private val documentState: MutableState<RoomDocument>,
    private val selectionState: MutableState<Selection?>,
) : () -> Unit {
    /**
     * Named arguments make the redo-before-undo field order irrelevant to the call.
     */
    override fun invoke() = redoAction(
        redo = redo,
        undo = undo,
        documentState = documentState,
        selectionState = selectionState,
    )
}
