/*
 * Chooses one of two Material 3 colour schemes and wraps the Compose content in it. The dark
 * scheme uses the shared alert and safe colours. The light scheme sets only primary, secondary and
 * error.
 */
package com.torvevia.speedcam.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColors = darkColorScheme(
    primary = Color(0xFF38BDF8),
    secondary = SafeGreen,
    error = AlertRed,
    background = Color(0xFF0B1120),
    surface = Color(0xFF111827),
    surfaceVariant = Color(0xFF1E293B)
)

private val LightColors = lightColorScheme(
    primary = Color(0xFF0369A1),
    secondary = Color(0xFF047857),
    error = Color(0xFFB91C1C)
)

/** The app theme; [themeMode] is AppSettings.themeMode: "dark" (default) or "light". */
@Composable
fun SpeedCamTheme(themeMode: String = "dark", content: @Composable () -> Unit) {
    // Only the exact string "light" selects the light scheme. Any other value falls back to dark,
    // including a differently cased "Light".
    MaterialTheme(colorScheme = if (themeMode == "light") LightColors else DarkColors, content = content)
}
