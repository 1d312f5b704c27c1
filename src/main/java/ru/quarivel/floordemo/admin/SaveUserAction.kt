/*
 * Shows the save button for an employee, creating or updating the user through AdminApi depending
 * on isNew, inside a coroutine bound to this composable. loading stays true during the request and
 * is cleared after it. A success sets message and increments refreshVersion, and a failure writes
 * error through friendlyError.
 */
package ru.quarivel.floordemo.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.SaveUserAction(
    loading: MutableState<Boolean>,
    isNew: Boolean,
    api: AdminApi,
    user: AdminUser,
    password: String,
    message: MutableState<String?>,
    refreshVersion: MutableState<Int>,
    error: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    Button(
        onClick = {
            scope.launch {
                loading.value = true
                runCatching {
                    // A new user is built from username, fullName, password and role. An update
                    // passes the whole user along with fullName, role, active and password, so the
                    // active flag is sent only on update.
                    if (isNew) api.createUser(user.username, user.fullName, password, user.role)
                    else api.updateUser(user, user.fullName, user.role, user.active, password)
                }.onSuccess {
                    message.value = "Сотрудник сохранён"
                    // Bumping the version makes the dashboard reload its data
                    refreshVersion.value += 1
                }.onFailure { error.value = friendlyError(it) }
                // This is reached whether the call succeeded or failed, so the button always
                // becomes enabled again.
                loading.value = false
            }
        },
        enabled = !loading.value,
        shape = RoundedCornerShape(8.dp),
        modifier = Modifier.fillMaxWidth().height(52.dp),
    ) { Text("Сохранить сотрудника", fontWeight = FontWeight.SemiBold) }
}
