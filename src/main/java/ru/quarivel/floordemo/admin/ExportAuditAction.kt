/*
 * Shows a full-width button that fetches the audit CSV from AdminApi and passes the result to
 * shareAuditCsv with the given Context. loading is true while the work runs, and the label
 * switches to a progress text during that time. A success sets message, and a failure sets error
 * through friendlyError.
 */
package ru.quarivel.floordemo.admin

import android.content.Context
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
internal fun ColumnScope.ExportAuditAction(
    loading: MutableState<Boolean>,
    api: AdminApi,
    context: Context,
    message: MutableState<String?>,
    error: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    Button(
        onClick = {
            scope.launch {
                loading.value = true
                // Fetching and sharing share one runCatching, so an exception from either one
                // reaches onFailure. The success message appears only after both steps finish.
                runCatching { api.auditCsv().also { shareAuditCsv(context, it) } }
                    .onSuccess { message.value = "Отчёт подготовлен" }
                    .onFailure { error.value = friendlyError(it) }
                loading.value = false
            }
        },
        enabled = !loading.value,
        shape = RoundedCornerShape(8.dp),
        modifier = Modifier.fillMaxWidth().height(52.dp),
    ) { Text(if (loading.value) "Подготовка..." else "Выгрузить CSV", fontWeight = FontWeight.SemiBold) }
}
