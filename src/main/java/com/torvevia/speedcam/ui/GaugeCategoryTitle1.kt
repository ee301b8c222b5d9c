package com.torvevia.speedcam.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Category label where active changes only the text color, from a fixed grey to
 * gaugeUnifiedTitleColor.
 */
internal class GaugeCategoryTitle1(
    val active: Boolean,
    val cat: String,
) {
    @Composable
    operator fun invoke() {
        // Padding, size and weight are identical to GaugeCategoryTitle2.
        Text(
            text = cat,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
            color = if (active) gaugeUnifiedTitleColor else Color(0xFF94A3B8),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
