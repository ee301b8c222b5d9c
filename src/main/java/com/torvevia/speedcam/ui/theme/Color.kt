package com.torvevia.speedcam.ui.theme

import androidx.compose.ui.graphics.Color

// The screens import these under both spellings: the lower-case names in ColorAliases.kt hold the same values.
val AlertRed = Color(0xFFFF1744)
val SafeGreen = Color(0xFF00E676)
val WarningAmber = Color(0xFFFFAB00)
