package ru.quarivel.floordemo.site

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun SharedAccountScreen(
    onClose: () -> Unit
) {
    // This scope belongs to the composition, so any action started through it is cancelled once
    // this screen leaves the composition.
    val scope = rememberCoroutineScope()
    // These values survive recomposition but are reset whenever the screen leaves the composition,
    // because they use remember and not rememberSaveable.
    val registering = remember { mutableStateOf(false) }
    val recovering = remember { mutableStateOf(false) }
    val verificationPending = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val passwordRequirementsOpen = remember { mutableStateOf(false) }
    // This starts as an empty object rather than null, so readers never need a null check; for the
    // nullable states below, null means nothing is loaded.
    val catalog = remember { mutableStateOf(JSONObject()) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val query = remember { mutableStateOf("") }
    val archive = remember { mutableStateOf<JSONObject?>(null) }
    val webAccount = remember { mutableStateOf<JSONObject?>(null) }
    // Each accessor acts on the state it is passed. The parameter hides the outer value of the
    // same name, so passing another state reads or writes that one instead.
    fun getRegistering(registering: MutableState<Boolean>): Boolean {
        return registering.value
    }

    fun setRegistering(registering: MutableState<Boolean>, value: Boolean) {
        registering.value = value
    }

    fun getRecovering(recovering: MutableState<Boolean>): Boolean {
        return recovering.value
    }

    fun setRecovering(recovering: MutableState<Boolean>, value: Boolean) {
        recovering.value = value
    }

    fun getVerificationPending(verificationPending: MutableState<Boolean>): Boolean {
        return verificationPending.value
    }

    fun setVerificationPending(verificationPending: MutableState<Boolean>, value: Boolean) {
        verificationPending.value = value
    }

    fun getEmail(email: MutableState<String>): String {
        return email.value
    }

    fun setEmail(email: MutableState<String>, value: String) {
        email.value = value
    }

    fun getPassword(password: MutableState<String>): String {
        return password.value
    }

    fun setPassword(password: MutableState<String>, value: String) {
        password.value = value
    }

    fun getConfirmation(confirmation: MutableState<String>): String {
        return confirmation.value
    }

    fun setConfirmation(confirmation: MutableState<String>, value: String) {
        confirmation.value = value
    }

    fun getName(name: MutableState<String>): String {
        return name.value
    }

    fun setName(name: MutableState<String>, value: String) {
        name.value = value
    }

    fun getBusy(busy: MutableState<Boolean>): Boolean {
        return busy.value
    }

    fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
        busy.value = value
    }

    fun getMessage(message: MutableState<String>): String {
        return message.value
    }

    fun setMessage(message: MutableState<String>, value: String) {
        message.value = value
    }

    fun getPasswordRequirementsOpen(passwordRequirementsOpen: MutableState<Boolean>): Boolean {
        return passwordRequirementsOpen.value
    }

    fun setPasswordRequirementsOpen(passwordRequirementsOpen: MutableState<Boolean>, value: Boolean) {
        passwordRequirementsOpen.value = value
    }

    fun getCatalog(catalog: MutableState<JSONObject>): JSONObject {
        return catalog.value
    }

    fun setCatalog(catalog: MutableState<JSONObject>, value: JSONObject) {
        catalog.value = value
    }

    fun getEditing(editing: MutableState<JSONObject?>): JSONObject? {
        return editing.value
    }

    fun setEditing(editing: MutableState<JSONObject?>, value: JSONObject?) {
        editing.value = value
    }

    fun getQuery(query: MutableState<String>): String {
        return query.value
    }

    fun setQuery(query: MutableState<String>, value: String) {
        query.value = value
    }

    fun getArchive(archive: MutableState<JSONObject?>): JSONObject? {
        return archive.value
    }

    fun setArchive(archive: MutableState<JSONObject?>, value: JSONObject?) {
        archive.value = value
    }

    fun getWebAccount(webAccount: MutableState<JSONObject?>): JSONObject? {
        return webAccount.value
    }

    fun setWebAccount(webAccount: MutableState<JSONObject?>, value: JSONObject?) {
        webAccount.value = value
    }

    // Runs the action with the busy flag set; a failure is shown as the message.
    fun runAction(action: suspend () -> Unit) {
        scope.launch {
            // Busy is set inside the coroutine and not checked first, so a second call starts its
            // own action alongside the first.
            setBusy(busy, true)
            try {
                action()
            } catch (error: Exception) {
                val text = error.message
                // A null error message falls back to the fixed text. An empty message is shown as
                // it is.
                setMessage(message, text ?: "Не удалось выполнить действие")
            } finally {
                // This runs on success and on failure, so busy never stays set after the action
                // ends.
                setBusy(busy, false)
            }
        }
    }

    fun onCloseWhenIdle() {
        // A close request while busy is dropped, not queued. The user has to close again after the
        // action ends.
        if (!getBusy(busy)) {
            onClose()
        }
    }
}
