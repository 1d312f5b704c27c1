/*
 * Detaches the held ARCore anchor when the Compose effect is disposed, skipping null.
 */
package ru.quarivel.floordemo

import androidx.compose.runtime.DisposableEffectResult
import com.google.ar.core.Anchor

class AnchorDisposable(private val anchor: Anchor?) : DisposableEffectResult {
    override fun dispose() {
        anchor?.detach()
    }
}
