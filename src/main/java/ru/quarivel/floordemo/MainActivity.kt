/*
 * Entry activity: on creation it installs crash logging, records a startup event, then hands the
 * whole UI to the FloorDemoApp composable.
 */
package ru.quarivel.floordemo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ru.quarivel.floordemo.util.CrashLogger

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so logging is already set up while the UI is being built.
        CrashLogger.install(this)
        CrashLogger.event("APP", "MainActivity created")
        setContent { FloorDemoApp() }
    }
}
