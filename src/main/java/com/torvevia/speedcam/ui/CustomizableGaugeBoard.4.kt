package com.torvevia.speedcam.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

private val AvgHighlightColor = Color(0xFFE2E8F0)

@Composable
private fun SparklineGraphCanvas(
    history: List<Float>,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    val canvasModifier = modifier
        .background(Color(0xFF030711), RoundedCornerShape(8.dp))
        .border(1.dp, Color(0xFF1E293B), RoundedCornerShape(8.dp))

    Canvas(
        modifier = canvasModifier,
        onDraw = remember(history, accentColor) {
            sparkline@{
                val padH = 6.dp.toPx()
                val padV = 6.dp.toPx()
                // The 4px floor keeps the plot area positive when the canvas is smaller than its
                // padding.
                val w = (size.width - padH * 2f).coerceAtLeast(4f)
                val h = (size.height - padV * 2f).coerceAtLeast(4f)
                for (i in 1 until 3) {
                    val gy = padV + h * (i / 3f)
                    drawLine(
                        color = Color(0xFF172233),
                        start = Offset(padH, gy),
                        end = Offset(padH + w, gy),
                        strokeWidth = 1.dp.toPx()
                    )
                }

                // With fewer than two points no line or average can be plotted, so a dashed
                // placeholder is drawn at 55% of the height.
                if (history.size < 2) {
                    val cy = padV + h * 0.55f
                    drawLine(
                        color = accentColor.copy(alpha = 0.45f),
                        start = Offset(padH, cy),
                        end = Offset(padH + w, cy),
                        strokeWidth = 2.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
                    )
                    return@sparkline
                }

                var vMin = Float.MAX_VALUE
                // Float.MIN_VALUE is the smallest positive float, not the most negative, so the
                // negated maximum is needed for all-negative series.
                var vMax = -Float.MAX_VALUE
                // The sum is kept as a Double to limit rounding over long histories.
                var sum = 0.0
                for (v in history) {
                    if (v < vMin) vMin = v
                    if (v > vMax) vMax = v
                    sum += v.toDouble()
                }
                val avgVal = (sum / history.size).toFloat()

                // Pad the value range by 15%; a nearly flat series gets a unit range instead.
                val spanRaw = vMax - vMin
                val span = if (spanRaw < 0.05f) 1f else spanRaw * 1.15f
                // Worked example: vMin 10 and vMax 20 give span 11.5 and plotMin 9.25, leaving
                // 0.75 of margin at each end. A flat series at 10 gets plotMin 9.5, so it draws
                // mid-height.
                val plotMin = vMin - (span - spanRaw) * 0.5f

                fun plotY(v: Float): Float {
                    val tt = ((v - plotMin) / span).coerceIn(0f, 1f)
                    return padV + h * (1f - tt)
                }

                val avgY = plotY(avgVal)
                drawLine(
                    color = AvgHighlightColor.copy(alpha = 0.55f),
                    start = Offset(padH, avgY),
                    end = Offset(padH + w, avgY),
                    strokeWidth = 1.2.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
                )

                val linePath = Path()
                val fillPath = Path()
                val n = history.size
                var lastX = padH
                var lastY = plotY(history.last())
                history.forEachIndexed { i, v ->
                    val x = padH + w * (i.toFloat() / (n - 1).toFloat())
                    val y = plotY(v)
                    if (i == 0) {
                        linePath.moveTo(x, y)
                        // The fill starts and ends on the baseline so the closed path covers the
                        // area under the line.
                        fillPath.moveTo(x, padV + h)
                        fillPath.lineTo(x, y)
                    } else {
                        linePath.lineTo(x, y)
                        fillPath.lineTo(x, y)
                    }
                    if (i == n - 1) {
                        lastX = x
                        lastY = y
                    }
                }
                fillPath.lineTo(lastX, padV + h)
                fillPath.close()

                drawPath(
                    path = fillPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            accentColor.copy(alpha = 0.34f),
                            accentColor.copy(alpha = 0.02f)
                        ),
                        startY = padV,
                        endY = padV + h
                    )
                )
                // The wide translucent stroke goes first so the solid line is drawn over it.
                drawPath(
                    path = linePath,
                    color = accentColor.copy(alpha = 0.32f),
                    style = Stroke(width = 4.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
                drawPath(
                    path = linePath,
                    color = accentColor,
                    style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
                drawCircle(
                    color = Color.White,
                    radius = 3.5.dp.toPx(),
                    center = Offset(lastX, lastY)
                )
                drawCircle(
                    color = accentColor.copy(alpha = 0.55f),
                    radius = 6.5.dp.toPx(),
                    center = Offset(lastX, lastY)
                )
            }
        }
    )
}
