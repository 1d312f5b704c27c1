/*
 * Defines the app's colors, a Material theme that switches between a dark and a light scheme, and
 * small drawing helpers: the brand mark, a calculator glyph, numbered step titles and a wizard
 * progress bar, plus a ruble money formatter. Content that reads MaterialTheme.colorScheme gets
 * these colors only when AkroTheme wraps it. WizardProgress reads the WizardStep entries both to
 * label its current step and to fill its bar.
 */
package ru.quarivel.floordemo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale

/**
 * Used as both primary and secondary in both schemes, so the accent is the same in the light and
 * dark themes.
 */
val AkroAccent = Color(0xFFFF8200)
val AkroNight = Color(0xFF121212)
val AkroCarbon = Color(0xFF1F1F1F)
val AkroSteel = Color(0xFF2B2B2B)
val AkroPaper = Color(0xFFF6F4F1)
val AkroMist = Color(0xFFE7E3DE)

@Composable
fun AkroTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Only six roles are set per scheme; every other role keeps the library default for that
    // scheme.
    MaterialTheme(
        colorScheme = if (darkTheme) {
            darkColorScheme(
                primary = AkroAccent,
                onPrimary = Color.Black,
                secondary = AkroAccent,
                background = AkroNight,
                surface = AkroCarbon,
                surfaceVariant = AkroSteel,
            )
        } else {
            lightColorScheme(
                primary = AkroAccent,
                onPrimary = Color.Black,
                secondary = AkroAccent,
                background = AkroPaper,
                surface = Color.White,
                surfaceVariant = AkroMist,
            )
        },
        content = content,
    )
}

@Composable
fun BrandMark() {
    Image(painterResource(R.drawable.quarivel_mark), contentDescription = null, modifier = Modifier.size(28.dp))
}

@Composable
fun WelcomeCalculatorGlyph() {
    Canvas(Modifier.size(24.dp)) {
        // Sizes scale with the canvas. On a 72 px canvas the outline is 6 px thick and each key
        // dot has a radius of about 5.1 px.
        val stroke = Stroke(width = size.minDimension / 12f)
        drawRoundRect(Color.Black, cornerRadius = CornerRadius(4f, 4f), style = stroke)
        // The filled bar spans the middle 60 % of the width and the 15 %–35 % band of the height,
        // above the keys.
        drawRect(Color.Black, Offset(size.width * 0.2f, size.height * 0.15f), Size(size.width * 0.6f, size.height * 0.2f))
        // Two rows of three dots, centred at 25 %, 50 % and 75 % of the width and at 55 % and 77 %
        // of the height.
        for (row in 0..1) for (col in 0..2) {
            drawCircle(
                Color.Black,
                radius = size.minDimension / 14f,
                center = Offset(size.width * (0.25f + col * 0.25f), size.height * (0.55f + row * 0.22f)),
            )
        }
    }
}

@Composable
fun StepTitle(number: String, title: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(32.dp).background(AkroAccent, CircleShape), contentAlignment = Alignment.Center) {
            Text(number, color = Color.Black, fontWeight = FontWeight.Black)
        }
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
fun WizardProgress(step: Int) {
    // step is one-based and must lie between 1 and the entry count, since steps[step - 1] throws
    // otherwise. For example, step 5 labels the fifth entry.
    val steps = WizardStep.entries
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Шаг $step из ${steps.size} · ${steps[step - 1].title}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each entry gets an equal-width segment, and a segment is filled with the accent when
            // its entry number is at most step.
            steps.forEach {
                Box(
                    Modifier.weight(1f).height(5.dp).background(
                        if (it.number <= step) AkroAccent else MaterialTheme.colorScheme.surfaceVariant,
                        RoundedCornerShape(3.dp),
                    )
                )
            }
        }
    }
}

fun money(value: Double): String {
    // A new formatter is built on each call, using the ruble currency format of the ru-RU locale.
    // With no fraction digits allowed, fractions are rounded with the format's default rounding
    // mode, not truncated.
    val format = NumberFormat.getCurrencyInstance(Locale("ru", "RU"))
    format.maximumFractionDigits = 0
    return format.format(value)
}
