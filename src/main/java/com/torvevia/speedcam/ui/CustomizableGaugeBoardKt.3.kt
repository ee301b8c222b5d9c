package com.torvevia.speedcam.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

// The horizontal bar gauge canvas draws a rounded track, a fill bar and the optional
// minimum, average and maximum highlight markers.

private val RailBackground = Color(0xFF131F2E)
private val MinHighlightColor = Color(0xFF38BDF8)
private val AvgHighlightColor = Color(0xFFE2E8F0)
private val MaxHighlightColor = Color(0xFFFFD600)

@Composable
private fun HorizontalBarGaugeCanvas(
    progress: Float,
    minProgress: Float?,
    avgProgress: Float?,
    maxProgress: Float?,
    barColor: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        // Bar is 52% of the canvas height, kept between 8dp and 16dp; a 20dp-tall canvas gives a
        // 10.4dp bar.
        val barHeight = (size.height * 0.52f).coerceIn(8.dp.toPx(), 16.dp.toPx())
        // Centres the bar vertically.
        val top = (size.height - barHeight) / 2f
        val cornerRadius = barHeight / 2f

        drawRoundRect(
            color = RailBackground,
            topLeft = Offset(0f, top),
            size = Size(size.width, barHeight),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius)
        )

        // Width is never below the corner radius, so zero progress still shows a small rounded
        // cap. Progress is clamped to 0..1 first; for example, 0.4 on a 200px canvas fills 80px.
        val fillWidth = (size.width * progress.coerceIn(0f, 1f)).coerceAtLeast(cornerRadius)
        // Translucent halo extends 2dp beyond the bar top and bottom, and is drawn before the
        // solid fill so the fill sits on top.
        drawRoundRect(
            color = barColor.copy(alpha = 0.28f),
            topLeft = Offset(0f, top - 2.dp.toPx()),
            size = Size(fillWidth, barHeight + 4.dp.toPx()),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius)
        )
        drawRoundRect(
            color = barColor,
            topLeft = Offset(0f, top),
            size = Size(fillWidth, barHeight),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius)
        )

        // A null marker is skipped. Values are clamped so every marker stays inside the canvas,
        // and markers drawn later cover earlier ones, so max is on top.
        minProgress?.let { value ->
            val x = size.width * value.coerceIn(0f, 1f)
            drawLine(
                color = MinHighlightColor,
                start = Offset(x, top - 3.dp.toPx()),
                end = Offset(x, top + barHeight + 3.dp.toPx()),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }

        avgProgress?.let { value ->
            val x = size.width * value.coerceIn(0f, 1f)
            drawLine(
                color = AvgHighlightColor,
                start = Offset(x, top - 4.dp.toPx()),
                end = Offset(x, top + barHeight + 4.dp.toPx()),
                strokeWidth = 2.2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }

        maxProgress?.let { value ->
            val x = size.width * value.coerceIn(0f, 1f)
            drawLine(
                color = MaxHighlightColor,
                start = Offset(x, top - 4.dp.toPx()),
                end = Offset(x, top + barHeight + 4.dp.toPx()),
                strokeWidth = 2.4.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }
}
