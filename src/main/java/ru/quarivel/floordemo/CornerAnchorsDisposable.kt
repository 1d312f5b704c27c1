package ru.quarivel.floordemo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.ar.core.Anchor

class CornerAnchorsDisposable(
    private val cornerAnchors: SnapshotStateList<out Any>,
    private val scope: DisposableEffectScope
) : DisposableEffectResult {
    override fun dispose() {
        // Every element must be an Anchor or the cast throws; a failing detach is swallowed so the
        // rest still detach.
        cornerAnchors.forEach {
            val anchor = it as Anchor
            scope.runCatching { anchor.detach() }
        }
    }
}
