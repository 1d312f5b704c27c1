/*
 * Renders one product as a card body: a header with name, specification lines and a status dot, an
 * optional price-tier line, and, for editors, two action buttons. The buttons change no data
 * themselves; they write this product into the shared `editing` and `confirmArchive` state
 * holders, and whoever owns those holders reacts to the change. Because the body is an extension
 * on ColumnScope, the caller must invoke it from inside a column-based card content block.
 */
package ru.quarivel.floordemo.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

/**
 * Draws the card body as a ColumnScope extension, so an instance is invoked inside a card's
 * content block.
 */
internal class ProductCardContent(
    private val product: AdminProduct,
    private val canEdit: Boolean,
    private val editing: MutableState<AdminProduct?>,
    private val confirmArchive: MutableState<AdminProduct?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the text column all width the status dot leaves free, so the dot
                // stays pinned at the row's right edge even with long names.
                Column(modifier = Modifier.weight(1f)) {
                    Text(product.name, fontWeight = FontWeight.Bold)

                    // Tile size is interpolated as is, while thickness goes through
                    // `formatNumber`.
                    Text(
                        "${product.sku} · ${product.tileSizeMm} мм · " +
                            "${formatNumber(product.thicknessMm)} мм",
                    )
                    
                    Text(
                        "${product.texture} · ${product.color}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                
                StatusDot(product.active)
            }
            
            // An empty price list omits the whole line rather than drawing an empty text row.
            if (product.prices.isNotEmpty()) {
                Text(
                    product.prices.joinToString(" · ") { priceTierLabel(it) },
                    color = AdminAccent,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            
            // Without edit rights only the read-only details render.
            if (canEdit) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only records which product to edit; any editor UI depends on the holder's
                    // reader.
                    OutlinedButton(onClick = { editing.value = product }) {
                        Text("Изменить")
                    }
                    
                    // Only marks this product as awaiting archive confirmation; no archiving
                    // happens in this class.
                    TextButton(onClick = { confirmArchive.value = product }) {
                        ArchiveLabel(product)
                    }
                }
            }
        }
    }
}
