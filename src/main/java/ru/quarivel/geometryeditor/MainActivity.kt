/*
 * Reads a GeometryEditorPayload from the launching Intent and hosts the editor in a full-screen,
 * dark-themed surface. Empty taps on the surface dismiss the keyboard. Back finishes with no
 * result. Save returns RESULT_OK with a new payload built from the edited values, then finishes.
 */
package ru.quarivel.geometryeditor

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // as? yields null when the extra is absent or is another type, so the editor starts from
        // defaults instead of throwing.
        val payload = intent.getSerializableExtra(GeometryEditorContract.EXTRA_INPUT) as? GeometryEditorPayload
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = AkroOrange,
                    onPrimary = AkroDark,
                    secondary = AkroOrange,
                    background = AkroDark,
                    surface = AkroGraphite,
                    surfaceVariant = AkroPanel,
                ),
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize().dismissKeyboardOnEmptyTap(),
                    color = AkroDark,
                ) {
                GeometryEditorApp(
                    initialDocument = payload?.document ?: RoomDocument(),
                    initialDividers = payload?.dividers ?: emptyList(),
                    initialRectangleZones = payload?.rectangleZones,
                    initialDesignCount = payload?.designCount ?: 1,
                    onBack = remember(this) { { finish() } },
                    onSave = remember(this) {
                        { document, dividers, rectangleZones, designCount ->
                            setResult(
                                RESULT_OK,
                                Intent().putExtra(
                                    GeometryEditorContract.EXTRA_RESULT,
                                    GeometryEditorPayload(document, dividers, rectangleZones, designCount),
                                ),
                            )
                            // Called after setResult, so the caller receives the saved payload
                            // when this activity closes.
                            finish()
                        }
                    },
                )
                }
            }
        }
    }
}
