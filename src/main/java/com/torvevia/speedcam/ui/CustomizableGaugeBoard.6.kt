package com.torvevia.speedcam.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the small min/max pill box: a bordered surface holding a label above a monospace value.
@Composable
fun MinMaxPillBox(
    label: String,
    value: String,
    accent: Color,
    bg: Color,
    labelSp: TextUnit = 8.sp,
    valueSp: TextUnit = 11.sp,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(6.dp)
    // The border is drawn at 42% of the accent, fainter than the label and the value.
    Surface(
        modifier = modifier,
        shape = shape,
        color = bg,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.42f)),
    ) {
        // The caller's modifier goes on the Surface, so its size and padding apply outside the
        // border.
        Column(
            modifier = Modifier.padding(horizontal = 3.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Without an overflow setting, a label too long for one line is clipped rather than
            // ellipsized.
            Text(
                label,
                color = accent.copy(alpha = 0.85f),
                fontSize = labelSp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
            )
            // Monospace keeps every digit the same width, so the value keeps its width as digits
            // change. One line with an ellipsis truncates a long value instead of wrapping it and
            // growing the pill.
            Text(
                value,
                color = accent,
                fontSize = valueSp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
