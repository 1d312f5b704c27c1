package ru.quarivel.floordemo.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/** Админ-панель: вход на сервер склада, затем вкладки AdminTab. */
@Composable
fun AdminPanelScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val api = remember { AdminApi(context.applicationContext) }
    var session by remember { mutableStateOf(api.restoredSession()) }
    val restoreError = remember { mutableStateOf<String?>(null) }
    // A stored session is shown at once and checked against the server; a rejected one is dropped.
    LaunchedEffect(Unit) {
        if (session != null) {
            runCatching { api.restoreAndCheck() }
                .onSuccess { session = it }
                .onFailure {
                    if ((it as? AdminHttpException)?.code == 401) {
                        api.clearSession()
                        session = null
                    }
                    restoreError.value = it.friendlyError()
                }
        }
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp)) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text("Админ-панель", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    TextButton(onClick = onClose) { Text("Закрыть") }
                }
                restoreError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                val current = session
                if (current == null) {
                    AdminLogin(api) { session = it; restoreError.value = null }
                } else {
                    AdminDashboard(api, current) { session = null }
                }
            }
        }
    }
}

@Composable
private fun AdminLogin(api: AdminApi, onSuccess: (AdminSession) -> Unit) {
    val scope = rememberCoroutineScope()
    val serverUrl = remember { mutableStateOf(api.serverUrl) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Вход для сотрудников", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            serverUrl.value, { serverUrl.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Адрес сервера") }, placeholder = { Text("https://") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        OutlinedTextField(
            username.value, { username.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Логин") }, singleLine = true,
        )
        OutlinedTextField(
            password.value, { password.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        Button(
            onClick = {
                loading.value = true
                error.value = ""
                scope.launch {
                    adminLoginSubmit(onSuccess, api::login, serverUrl, username, password, error, loading)
                }
            },
            enabled = !loading.value && username.value.isNotBlank() && password.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) { Text("Войти", fontWeight = FontWeight.SemiBold) }
    }
}

@Composable
private fun ColumnScope.AdminDashboard(api: AdminApi, session: AdminSession, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshVersion = remember { mutableStateOf(0) }
    val tabs = AdminTab.entries.filter { it != AdminTab.USERS || session.user.isAdmin }
    var tab by remember { mutableStateOf(AdminTab.STOCK) }
    // A new result replaces the other kind, so a message and an error never show together.
    LaunchedEffect(message.value) { if (message.value != null) error.value = null }
    LaunchedEffect(error.value) { if (error.value != null) message.value = null }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(session.user.fullName, fontWeight = FontWeight.SemiBold)
            Text(roleTitle(session.user.role), color = AdminAccent, style = MaterialTheme.typography.labelMedium)
        }
        TextButton(
            onClick = {
                scope.launch {
                    loading.value = true
                    runCatching { logoutAdmin(api, onLogout) }.onFailure { error.value = it.friendlyError() }
                    loading.value = false
                }
            },
            enabled = !loading.value,
        ) { Text("Выйти") }
    }
    PrimaryScrollableTabRow(selectedTabIndex = tabs.indexOf(tab), edgePadding = 0.dp) {
        tabs.forEach { item ->
            Tab(
                selected = item == tab,
                onClick = { tab = item; message.value = null; error.value = null },
                text = { Text(item.title) },
            )
        }
    }
    if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    message.value?.let { Text(it, Modifier.padding(vertical = 6.dp), color = AdminAccent) }
    error.value?.let { Text(it, Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.error) }
    val canEdit = session.user.isAdmin || session.user.role == "manager"
    Column(Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp)) {
        when (tab) {
            AdminTab.STOCK -> StockTab(api, canEdit, loading, message, error, refreshVersion)
            AdminTab.PRODUCTS -> ProductsTab(api, canEdit, loading, message, error, refreshVersion)
            AdminTab.PROMOTIONS -> PromotionsTab(api, canEdit, loading, message, error, refreshVersion)
            AdminTab.AUDIT -> AuditTab(api, loading, message, error, refreshVersion)
            AdminTab.USERS -> UsersTab(api, loading, message, error, refreshVersion)
        }
    }
}

internal val adminRoles = listOf("admin", "manager", "viewer")

internal fun roleTitle(role: String): String = when (role) {
    "admin" -> "Администратор"
    "manager" -> "Менеджер"
    "viewer" -> "Просмотр"
    else -> role
}

/** Поле формы с текстом в MutableState; number открывает цифровую клавиатуру. */
@Composable
internal fun ColumnScope.AdminField(
    label: String,
    state: MutableState<String>,
    number: Boolean = false,
) {
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
    )
}

/** Loads one tab's data on every refreshVersion; a failure goes to the shared error text. */
@Composable
internal fun <T> adminLoad(
    api: AdminApi,
    refreshVersion: MutableState<Int>,
    error: MutableState<String?>,
    vararg keys: Any?,
    load: suspend (AdminApi) -> T,
): T? {
    var data by remember { mutableStateOf<T?>(null) }
    LaunchedEffect(refreshVersion.value, *keys) {
        runCatching { load(api) }.onSuccess { data = it }.onFailure { if (it is CancellationException) throw it else error.value = it.friendlyError() }
    }
    return data
}
