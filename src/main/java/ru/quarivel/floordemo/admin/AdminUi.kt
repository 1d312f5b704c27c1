/*
 * Helpers for the admin screens: the orange accent colour, a green or grey status dot, a
 * price-tier label built with formatNumber, and an archive button label chosen by the product's
 * active flag.
 */
package ru.quarivel.floordemo.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val AdminAccent = Color(0xFFFF8200)

@Composable
fun StatusDot(active: Boolean) {
    Box(Modifier.size(10.dp).background(if (active) Color(0xFF2E9D4B) else Color(0xFF9E9E9E), CircleShape))
}

/**
 * A tier from 100.0 m² at 450.5 ₽ reads "от 100 м² — 450,5 ₽/м²".
 */
fun priceTierLabel(tier: AdminPriceTier): String =
    "от ${formatNumber(tier.minAreaM2)} м² — ${formatNumber(tier.priceRubM2)} ₽/м²"

@Composable
fun ArchiveLabel(product: AdminProduct) {
    Text(if (product.active) "В архив" else "Восстановить")
}
