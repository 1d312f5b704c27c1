/*
 * Detaches every anchor in the snapshot list when the Compose effect is disposed. The list itself
 * is not cleared here, so its entries remain afterwards.
 */
package ru.quarivel.floordemo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.ar.core.Anchor

class CornerAnchorsDisposable(
    private val cornerAnchors: SnapshotStateList<Anchor>,
    private val scope: DisposableEffectScope
) : DisposableEffectResult {
    override fun dispose() {
        // A failing detach is swallowed so the rest still detach.
        cornerAnchors.forEach { anchor ->
            scope.runCatching { anchor.detach() }
        }
    }
}
