package ru.quarivel.floordemo.site

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun SharedAccountScreen(api: SharedSiteApi, onClose: () -> Unit) {
    var registering by remember { mutableStateOf(false) }
    var recovering by remember { mutableStateOf(false) }
    var verificationPending by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var passwordRequirementsOpen by remember { mutableStateOf(false) }
    val passwordRequirements = AccountPasswordPolicy.requirements()
    var catalog by remember { mutableStateOf<JSONObject?>(null) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var query by remember { mutableStateOf("") }
    var archive by remember { mutableStateOf<JSONObject?>(null) }
    var webAccount by remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()

    // Runs the action in the screen scope while the screen is marked busy; a failure ends up in the message.
    fun runAction(block: suspend () -> Unit) {
        scope.launch {
            // A second action started while one is running is dropped, not queued.
            if (busy) return@launch
            busy = true
            // Clears the previous result so an old error does not stay visible after a new
            // attempt.
            message = ""
            try {
                block()
            } catch (error: Throwable) {
                // Exceptions without a message still give the user readable text.
                message = error.message ?: "Не удалось выполнить действие."
            } finally {
                // In finally so the screen becomes usable again after a failure or cancellation
                // too.
                busy = false
            }
        }
    }

    // The lambda reads the busy state when called, not when remembered, so keying on onClose alone
    // is enough.
    val closeAccount = remember(onClose) { { requestClose(onClose, busy) } }
    Dialog(onDismissRequest = closeAccount, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            sharedAccountContent(
                onClose, busy, message, api, scope, passwordRequirements, uriHandler,
                recovering, registering, name, email, password, confirmation,
                passwordRequirementsOpen, verificationPending, webAccount, catalog,
                query, editing, archive,
            )
        }
    }
    // Composed after the account dialog so its window opens on top of it.
    if (passwordRequirementsOpen) {
        val closeRequirements = remember { { passwordRequirementsOpen = false } }
        AlertDialog(
            onDismissRequest = closeRequirements,
            confirmButton = {
                TextButton(
                    onClick = closeRequirements,
                ) { Text("Понятно") }
            },
            text = { Text(passwordRequirements) },
            title = { Text("Требования к паролю") },
        )
    }

    webAccount?.let { account ->
        val returnToAccount = remember(scope, api) {{
            // The web account overlay is closed before the follow-up action, which then runs on
            // the account screen.
            webAccount = null
            runAction(sharedAccountScreen6Action(api, catalog))
        }}
        SharedWebAccountScreen(account, returnToAccount)
    }

    editing?.let { product ->
        val colors = catalog?.optJSONObject("colors") ?: JSONObject()
        val closeEditor = remember { { editing = null } }
        val saveEditor = remember(scope, api) {{
            // The editor closes first, so a save failure is shown in the account screen message,
            // not in the editor.
            editing = null
            runAction(sharedAccountScreen7Action(api, catalog, message))
        }}
        SharedProductEditor(api, product, colors, closeEditor, saveEditor)
    }
    archive?.let { product ->
        val closeArchive = remember { { archive = null } }
        val confirmArchive = remember(scope, api, product) {{
            // archive, message and busy are passed as their values at the moment of the click.
            submitArchive(archive, api, product, catalog, message, scope, busy)
        }}
        AlertDialog(
            onDismissRequest = closeArchive,
            confirmButton = {
                TextButton(
                    onClick = confirmArchive,
                ) { Text("В архив") }
            },
            dismissButton = {
                TextButton(
                    onClick = closeArchive,
                ) { Text("Отмена") }
            },
            text = { Text("${product.optString("title")} исчезнет из каталога. Складская история сохранится.") },
            title = { Text("Убрать товар из каталога?") },
        )
    }
}

/**
 * Dismissal is ignored while an action is running, so the dialog cannot close mid-request.
 */
private fun requestClose(onClose: () -> Unit, busy: Boolean) {
    if (!busy) onClose()
}
