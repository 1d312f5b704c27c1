/*
 * Renders one promotion's card body inside a column: a bold title with a status dot, the kind, the
 * optional value and linked product name, any non-blank description, and the end date. When
 * editing is allowed, an edit button stores the promotion in the shared editing state, so whoever
 * reads that state can react. For active promotions only, a second button passes the promotion to
 * onArchive. The product name is found by scanning products for a matching id on every
 * composition.
 */
package ru.quarivel.floordemo.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class PromotionCardContent(
    private val promotion: AdminPromotion,
    private val products: List<AdminProduct>,
    private val canEdit: Boolean,
    private val onArchive: (AdminPromotion) -> Unit,
    private val editing: MutableState<AdminPromotion?>,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // These locals are what the click lambdas below capture and what the rest of the body
        // reads.
        val promotion = promotion
        val canEdit = canEdit
        val editing = editing
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight makes the title take all leftover width, which keeps the status dot
                // at the row's end.
                Text(
                    promotion.title,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold
                )
                StatusDot(promotion.active)
            }
            Text(promotionKindTitle(promotion.kind), color = AdminAccent)
            // A null value drops this line entirely rather than showing an empty value.
            promotion.value?.let { Text("Значение: ${formatNumber(it)}") }
            // If no product has a matching id, including a null productId, the product line is
            // omitted.
            products.firstOrNull { it.id == promotion.productId }
                ?.let { Text("Товар: ${it.name}") }
            if (promotion.description.isNotBlank()) {
                Text(promotion.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text("До ${formatDate(promotion.endsAt)}", style = MaterialTheme.typography.labelMedium)
            // When canEdit is false, both buttons are hidden, whatever the promotion's status.
            if (canEdit) {
                Row(verticalAlignment = Alignment.Top) {
                    OutlinedButton(
                        onClick = { editing.value = promotion },
                        content = {
                            Icon(Icons.Filled.Edit, null)
                            Spacer(Modifier.width(6.dp))
                            Text("Изменить")
                        },
                    )
                    if (promotion.active) {
                        TextButton(onClick = { onArchive(promotion) }) { Text("Завершить") }
                    }
                }
            }
        }
    }
}
