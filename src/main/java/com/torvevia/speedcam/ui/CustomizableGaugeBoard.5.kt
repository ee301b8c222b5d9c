package com.torvevia.speedcam.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * The leading FF alpha byte makes each highlight colour fully opaque.
 */
private val MinHighlightColor = Color(0xFF38BDF8)
private val AvgHighlightColor = Color(0xFFE2E8F0)
private val MaxHighlightColor = Color(0xFFFFD600)

// The min, average and max row, which lays out three highlighted pill boxes side by side.
@Composable
private fun MinAvgMaxRow(minText: String, avgText: String, maxText: String, labelSp: TextUnit, valueSp: TextUnit, compact: Boolean) {
    // All three boxes carry weight 1, so they split the width left after the two gaps evenly.
    // Compact mode halves each gap from 4dp to 2dp.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 4.dp), verticalAlignment = Alignment.Top) {
        MinMaxPillBox("MIN", minText, MinHighlightColor, Color(0xFF0A1929), labelSp, valueSp, Modifier.weight(1f))
        MinMaxPillBox("AVG", avgText, AvgHighlightColor, Color(0xFF131B2B), labelSp, valueSp, Modifier.weight(1f))
        MinMaxPillBox("MAX", maxText, MaxHighlightColor, Color(0xFF261D0C), labelSp, valueSp, Modifier.weight(1f))
    }
}
