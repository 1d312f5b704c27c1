/*
 * Builds the card body for one audit entry as a ColumnScope lambda: a header with action title and
 * date, then actor, description and an optional device and IP line.
 */
package ru.quarivel.floordemo.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun auditEntryContent(entry: AdminAuditEntry): @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth()) {
                Text(actionTitle(entry.action), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                Text(entry.createdAt.formatDate(), style = MaterialTheme.typography.labelMedium)
            }
            // A null actor is shown as the system label.
            Text(entry.actorName ?: "Система", color = AdminAccent, fontWeight = FontWeight.SemiBold)
            Text(entry.auditDescription(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Device id is cut to its first 8 characters; null parts are dropped, so a single
            // present value appears with no separator.
            val meta = listOfNotNull(entry.deviceId?.let { "устройство ${it.take(8)}" }, entry.clientIp)
                .joinToString(" · ")
            // Hides the line when nothing is left, e.g. device id and IP both null.
            if (meta.isNotBlank()) {
                Text(meta, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
