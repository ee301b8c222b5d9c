package com.torvevia.speedcam.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding

import com.torvevia.speedcam.ui.theme.warningAmber

@Composable
internal fun StockArmedHint(isStockArmed: Boolean, colorScheme: ColorScheme) {
    // When isStockArmed is true, one tap has already landed. The prompt asks for the confirming
    // tap and turns amber so it stands out from the muted default.
    Text(text = if (isStockArmed) "TAP AGAIN TO CONFIRM" else "LEGACY \u2022 TAP TWICE", modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp), color = if (isStockArmed) warningAmber else colorScheme.onSurfaceVariant, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
}
