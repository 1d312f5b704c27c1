package ru.quarivel.geometryeditor

import androidx.compose.ui.graphics.Color

val AkroOrange = Color(0xFFFF8200)
val AkroDark = Color(0xFF121212)
val AkroGraphite = Color(0xFF1F1F1F)
val AkroPanel = Color(0xFF2B2B2B)
