/*
 * Wraps finishDrag as a no-argument callback holding the undo and redo lists, the document, the
 * drag origin and the snap target.
 */
package ru.quarivel.geometryeditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class FinishDrag(
    private val undo: SnapshotStateList<RoomDocument>,
    private val redo: SnapshotStateList<RoomDocument>,
    private val dragOriginState: MutableState<RoomDocument?>,
    private val documentState: MutableState<RoomDocument>,
    private val snapTargetState: MutableState<MmPoint?>,
) : () -> Unit {
    /**
     * Named arguments keep each state matched to its parameter whatever the order.
     */
    override fun invoke() = finishDrag(
        undo = undo,
        redo = redo,
        dragOriginState = dragOriginState,
        documentState = documentState,
        snapTargetState = snapTargetState,
    )
}
