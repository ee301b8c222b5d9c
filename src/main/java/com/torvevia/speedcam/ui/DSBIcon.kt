package com.torvevia.speedcam.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A small icon named by its role ("delete", ...), drawn from AppIcons. */
@Composable
fun DSBIcon(name: String, tint: Color) {
    AppIcon(if (name == "delete") AppIcons.Delete else AppIcons.Alert, name, modifier = Modifier.size(18.dp), tint = tint)
}
