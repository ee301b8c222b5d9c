package com.torvevia.speedcam.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp

import com.torvevia.speedcam.data.GaugeRenderSpec

@Suppress("kotlin:S117", "kotlin:S1192")
internal class UnifiedGaugeCardBoxContent(
    private val spec: GaugeRenderSpec,
    private val userScale: Float,
    private val animatedProgress: State<Float>,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val ubw = maxWidth
        val ubh = maxHeight
        // Takes the shorter side so the dial stays square, with a 44 floor so zero or tiny
        // constraints still give a 44dp dial, which may overflow its parent.
        val dialDim = min(ubw, ubh)
            .value
            .coerceAtLeast(44f)
        // At 44dp, 3.9 rises to 5.5; at 200dp, 17.6 falls to 12.
        val strokeDp = (0.088f * dialDim).coerceIn(5.5f, 12f)
        // Long readings get a smaller factor so they still fit inside the dial.
        val valSp = (
            (
                if (spec.valueText.length >= 5) {
                    0.21f
                } else {
                    0.265f
                } *
                    dialDim
                )
                .coerceIn(13f, 46f) *
                userScale
            ).sp
        val unitSp = (
            (0.105f * dialDim).coerceIn(8.5f, 16f) * userScale.coerceIn(0.85f, 1.25f)
        ).sp

        Box(
            modifier = Modifier.size(dialDim.dp),
            contentAlignment = Alignment.Center,
        ) {
            WatchArcDialCanvas(
                vFrac = animatedProgress.value,
                lowNorm = spec.minProgress,
                avgNorm = spec.avgProgress,
                highNorm = spec.maxProgress,
                arcColor = spec.arcColor,
                strokeWidth = strokeDp,
            )
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = spec.valueText,
                    color = Color.White,
                    fontSize = valSp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                Text(
                    text = spec.unitText,
                    color = spec.arcColor,
                    fontSize = unitSp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                )
            }
        }
    }
}
