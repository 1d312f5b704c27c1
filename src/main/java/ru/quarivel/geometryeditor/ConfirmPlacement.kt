/*
 * Wraps confirmPlacement as a no-argument callback over the placement draft, document, undo and
 * redo history, id counter, message and tool.
 */
package ru.quarivel.geometryeditor

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ConfirmPlacement(
    private val reticlePoint: MmPoint,
    private val placementState: MutableState<PlacementDraft?>,
    private val nextIdState: MutableLongState,
    private val documentState: MutableState<RoomDocument>,
    private val undo: SnapshotStateList<RoomDocument>,
    private val redo: SnapshotStateList<RoomDocument>,
    private val messageState: MutableState<String?>,
    private val toolState: MutableState<EditorTool>,
) : () -> Unit {
    override fun invoke() = confirmPlacement(
        reticlePoint = reticlePoint,
        placementState = placementState,
        nextIdState = nextIdState,
        documentState = documentState,
        undo = undo,
        redo = redo,
        messageState = messageState,
        toolState = toolState,
    )
}
