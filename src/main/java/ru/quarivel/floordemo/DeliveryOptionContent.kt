/*
 * Draws one delivery option as a row, with a weighted text column on the left and the price on the
 * right. The class holds the option and its selection flag. The composable is a ColumnScope
 * extension, so it can only be invoked from inside a Column. The left column shows the carrier, an
 * optional period, a source label and one bullet line for each detail.
 */
package ru.quarivel.floordemo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.quarivel.floordemo.model.DeliveryOption

/**
 * The selection flag changes only the carrier line, which gets a check-mark prefix, for example "✓
 * " followed by the carrier name.
 */
class DeliveryOptionContent(
    private val option: DeliveryOption,
    private val isSelected: Boolean,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.padding(14.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The RowScope weight of 1f gives this column all the width the price does not need,
            // which keeps the price at the right edge even when the text is long.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    if (isSelected) "✓ ${option.carrier}" else option.carrier,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A null or blank period adds no line, so a period of "  " is skipped.
                option.period?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The checks run in order, so a carrier whose name starts with "Самовывоз" gets
                // the pickup label even when live is true. Otherwise live picks the carrier-tariff
                // label and false picks the preliminary-estimate label.
                Text(
                    if (option.carrier.startsWith("Самовывоз")) {
                        "Самовывоз со склада Floorex"
                    } else if (option.live) {
                        "Тариф перевозчика"
                    } else {
                        "Предварительный расчёт"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Each detail becomes its own bullet line, and an empty list adds none.
                option.details.takeIf { it.isNotEmpty() }?.forEach { detail ->
                    Text(
                        "• $detail",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // A null price shows the placeholder "Уточняется"; any other value is passed to money.
            Text(
                option.priceRub?.let(::money) ?: "Уточняется",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
