/*
 * Lays out a gauge card's contents inside a BoxWithConstraints, choosing one of three layouts from
 * config.style and sizing every font and drawing from the measured container.
 * UnifiedGaugeCardBoxContent is built with a user scale, the gauge config, a GaugeRenderSpec of
 * preformatted texts and progress values, and an animated progress State. Its invoke receives the
 * box scope, derives shared font sizes, then branches to a graph, bar or dial layout. Graph and
 * bar share a header of title, optional sub-label and value with unit, followed by a drawing and a
 * MinAvgMaxRow. The dial either sits beside the labels on wide, short cards or is delegated to
 * UnifiedGaugeCardInnerContent, which sizes a square dial to its own constraints.
 */
package com.torvevia.speedcam.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import com.torvevia.speedcam.data.FrontGaugeConfig
import com.torvevia.speedcam.data.GaugeDisplayStyle
import com.torvevia.speedcam.data.GaugeRenderSpec

/**
 * Holds everything one card needs so the caller can build it once and invoke it with the
 * BoxWithConstraintsScope of the card's box; animatedProgress is kept as a State so reading its
 * value inside invoke ties the bar and dial drawings to recomposition.
 */
internal class UnifiedGaugeCardBoxContent(
    private val userScale: Float,
    private val config: FrontGaugeConfig,
    private val spec: GaugeRenderSpec,
    private val animatedProgress: State<Float>
) {
    /**
     * Must be called from composition inside a BoxWithConstraints, since every size below is
     * derived from that scope's maxWidth and maxHeight.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // The .value of a Dp is its plain dp number, so the layout math below works in raw floats
        // and converts back with .dp or .sp at each use.
        val containerW = boxScope.maxWidth.value
        val containerH = boxScope.maxHeight.value
        val shortSide = minOf(containerW, containerH)
        // A card narrower than 110 dp counts as portrait here regardless of its height; the flag
        // only feeds isVerySmall of MinAvgMaxRow in the graph, bar and stacked dial layouts.
        val isPortrait = containerW < 110f
        
        // Height is clamped to 9.5–16 and then scaled gently, since only 15% of userScale applies;
        // for example, containerH 120 gives 10.56, and userScale 2 multiplies it by 1.15 to about
        // 12.1 sp.
        val unifiedTitleFont = (containerH * 0.088f).coerceIn(9.5f, 16f) * (0.85f + userScale * 0.15f)
        val unifiedDataLabelFont = (containerH * 0.056f).coerceIn(7.0f, 11f) * (0.85f + userScale * 0.15f)
        // Unlike the title, this one follows the shorter side and uses userScale clamped to
        // 0.8–1.35, so a shortSide of 100 gives 9.5 and userScale 2 gives 9.5 × 1.35 ≈ 12.8 sp.
        val unifiedDataValueFont = (shortSide * 0.095f).coerceIn(9.5f, 16f) * userScale.coerceIn(0.8f, 1.35f)
        val unifiedSubFont = (containerH * 0.072f).coerceIn(8.5f, 13.5f) * userScale.coerceIn(0.85f, 1.25f)

        when (config.style) {
            GaugeDisplayStyle.GRAPH -> {
                // Values of five or more characters get a smaller factor; on a shortSide of 150
                // that is 27 instead of 33 before scaling.
                val gFontSizeFactor = if (spec.valueText.length >= 5) 0.18f else 0.22f
                // The clamp to 16–44 comes before the multiplication by the unclamped userScale,
                // so the final value font can exceed 44 sp when userScale is above 1.
                val gBaseFontSize = (shortSide * gFontSizeFactor).coerceIn(16f, 44f)
                val gaugeValFont = (gBaseFontSize * userScale).sp
                val gaugeUnitFont = ((containerH * 0.080f).coerceIn(9.5f, 15f) * userScale.coerceIn(0.85f, 1.25f)).sp

                // SpaceBetween pins the header to the top and the MinAvgMaxRow to the bottom while
                // the weighted sparkline takes the height in between.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Weight 1 lets the title column take all width the value row leaves, so
                        // long titles ellipsize instead of pushing the value off the card.
                        Column(
                            modifier = Modifier.weight(1f).padding(end = 6.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = spec.title,
                                color = GaugeUnifiedTitleColor,
                                fontSize = unifiedTitleFont.sp,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = FontFamily.Monospace,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The sub-label line is left out entirely for null or blank text, so
                            // the header shrinks to one line.
                            if (!spec.subLabel.isNullOrBlank()) {
                                Text(
                                    text = spec.subLabel,
                                    color = Color(0xFF94A3B8),
                                    fontSize = unifiedSubFont.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        // Bottom alignment lines the smaller unit text up with the base of the
                        // large value, and the unit's 3 dp bottom padding lifts it slightly.
                        Row(
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            Text(
                                text = spec.valueText,
                                color = Color.White,
                                fontSize = gaugeValFont,
                                fontWeight = FontWeight.Black,
                                maxLines = 1
                            )
                            Text(
                                text = spec.unitText,
                                color = spec.arcColor,
                                fontSize = gaugeUnitFont,
                                fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier.padding(bottom = 3.dp),
                                maxLines = 1
                            )
                        }
                    }

                    // Only the graph layout draws spec.history, and it does not read
                    // animatedProgress at all.
                    SparklineGraphCanvas(
                        history = spec.history,
                        accentColor = spec.arcColor,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                    )
                    MinAvgMaxRow(
                        minText = spec.minText,
                        avgText = spec.avgText,
                        maxText = spec.maxText,
                        labelFontSize = unifiedDataLabelFont.sp,
                        valueFontSize = unifiedDataValueFont.sp,
                        isVerySmall = isPortrait
                    )
                }
            }

            GaugeDisplayStyle.BAR -> {
                // Same length rule as the graph, but with larger factors and a 17–46 clamp, since
                // the bar drawing is thinner than a sparkline and leaves more room for the value.
                val bFontSizeFactor = if (spec.valueText.length >= 5) 0.21f else 0.25f
                val bBaseFontSize = (shortSide * bFontSizeFactor).coerceIn(17f, 46f)
                val barValFont = (bBaseFontSize * userScale).sp
                val barUnitFont = ((containerH * 0.085f).coerceIn(10f, 16f) * userScale.coerceIn(0.85f, 1.25f)).sp

                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                            modifier = Modifier.weight(1f).padding(end = 6.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = spec.title,
                                color = GaugeUnifiedTitleColor,
                                fontSize = unifiedTitleFont.sp,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = FontFamily.Monospace,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            if (!spec.subLabel.isNullOrBlank()) {
                                Text(
                                    text = spec.subLabel,
                                    color = Color(0xFF94A3B8),
                                    fontSize = unifiedSubFont.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        Row(
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            Text(
                                text = spec.valueText,
                                color = Color.White,
                                fontSize = barValFont,
                                fontWeight = FontWeight.Black,
                                maxLines = 1
                            )
                            Text(
                                text = spec.unitText,
                                color = spec.arcColor,
                                fontSize = barUnitFont,
                                fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier.padding(bottom = 3.dp),
                                maxLines = 1
                            )
                        }
                    }

                    // Reading animatedProgress.value here subscribes this layout to the animation,
                    // so each animated step recomposes the bar; min, avg and max markers come
                    // straight from the spec.
                    HorizontalBarGaugeCanvas(
                        progress = animatedProgress.value,
                        minProgress = spec.minProgress,
                        avgProgress = spec.avgProgress,
                        maxProgress = spec.maxProgress,
                        barColor = spec.arcColor,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height((containerH * 0.16f).coerceIn(16f, 26f).dp)
                    )
                    MinAvgMaxRow(
                        minText = spec.minText,
                        avgText = spec.avgText,
                        maxText = spec.maxText,
                        labelFontSize = unifiedDataLabelFont.sp,
                        valueFontSize = unifiedDataValueFont.sp,
                        isVerySmall = isPortrait
                    )
                }
            }

            GaugeDisplayStyle.DIAL -> {
                // Wide, short cards place the dial beside the labels instead of above them.
                val isTinyLandscape = containerW > 1.95f * containerH && containerH < 155f
                if (isTinyLandscape) {
                    // Sized from height alone, since in this layout the dial's square is bounded
                    // by the card height.
                    val dLandscapeFont = (containerH * 0.19f).coerceIn(15f, 28f)
                    val speedFontSize = (dLandscapeFont * userScale).sp
                    val unitFontSize = ((containerH * 0.085f).coerceIn(9f, 13f) * userScale.coerceIn(0.85f, 1.20f)).sp

                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The dial square leaves 14 dp of the height free but never drops below 60
                        // dp, so a 140 dp card gets 126 dp while a 60 dp card still gets 60 dp and
                        // overflows its height.
                        val arcSize = (containerH - 14f).coerceAtLeast(60f)
                        Box(
                            modifier = Modifier.size(arcSize.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            WatchArcDialCanvas(
                                progress = animatedProgress.value,
                                minProgress = spec.minProgress,
                                avgProgress = spec.avgProgress,
                                maxProgress = spec.maxProgress,
                                arcColor = spec.arcColor,
                                strokeWidthDp = (containerH * 0.065f).coerceIn(6f, 10f)
                            )
                            // Value and unit are drawn over the arc in the same Box, centred by
                            // the Box's contentAlignment.
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    text = spec.valueText,
                                    color = Color.White,
                                    fontSize = speedFontSize,
                                    fontWeight = FontWeight.Black,
                                    maxLines = 1
                                )
                                Text(
                                    text = spec.unitText,
                                    color = spec.arcColor,
                                    fontSize = unitFontSize,
                                    fontWeight = FontWeight.ExtraBold,
                                    maxLines = 1
                                )
                            }
                        }
                        // The label column takes the width left after the dial and its 10 dp
                        // spacing, with the title block at the top and the MinAvgMaxRow at the
                        // bottom.
                        Column(
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            verticalArrangement = Arrangement.SpaceBetween,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = spec.title,
                                    color = GaugeUnifiedTitleColor,
                                    fontSize = unifiedTitleFont.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    fontFamily = FontFamily.Monospace,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                if (!spec.subLabel.isNullOrBlank()) {
                                    // The dial layouts use a different sub-label colour from the
                                    // graph and bar headers.
                                    Text(
                                        text = spec.subLabel,
                                        color = Color(0xFFCBD5E1),
                                        fontSize = unifiedSubFont.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                            MinAvgMaxRow(
                                minText = spec.minText,
                                avgText = spec.avgText,
                                maxText = spec.maxText,
                                labelFontSize = unifiedDataLabelFont.sp,
                                valueFontSize = unifiedDataValueFont.sp,
                                isVerySmall = false
                            )
                        }
                    }
                } else {
                    // Stacked dial: title on top, the dial in the weighted middle, then the
                    // optional sub-label and the MinAvgMaxRow at the bottom.
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            text = spec.title,
                            color = GaugeUnifiedTitleColor,
                            fontSize = unifiedTitleFont.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 0.2.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )

                        // A nested BoxWithConstraints measures just the space left for the dial
                        // after the other rows, which is what UnifiedGaugeCardInnerContent sizes
                        // itself from.
                        BoxWithConstraints(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            // A new inner content object is built on each composition and
                            // immediately invoked with this nested scope.
                            UnifiedGaugeCardInnerContent(spec, userScale, animatedProgress)(this)
                        }

                        if (!spec.subLabel.isNullOrBlank()) {
                            Text(
                                text = spec.subLabel,
                                color = Color(0xFFCBD5E1),
                                fontSize = unifiedSubFont.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        MinAvgMaxRow(
                            minText = spec.minText,
                            avgText = spec.avgText,
                            maxText = spec.maxText,
                            labelFontSize = unifiedDataLabelFont.sp,
                            valueFontSize = unifiedDataValueFont.sp,
                            isVerySmall = isPortrait
                        )
                    }
                }
            }
        }
    }
}

@Suppress("kotlin:S117", "kotlin:S1192")
internal class UnifiedGaugeCardInnerContent(
    private val spec: GaugeRenderSpec,
    private val userScale: Float,
    private val animatedProgress: State<Float>,
) {
    /**
     * Runs with the given scope as receiver, so maxWidth and maxHeight below are those of the
     * caller's BoxWithConstraints.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) = with(boxScope) {
        // The square side never drops below 44 dp, so the Box can exceed a smaller container; for
        // a 180 × 130 area it is 130.
        val dialDim = min(maxWidth, maxHeight)
            .value
            .coerceAtLeast(44f)
        // For dialDim 130 the stroke is 11.44 dp; from about 136 dp upward it stays at 12.
        val strokeDp = (0.088f * dialDim).coerceIn(5.5f, 12f)
        // Long readings get a smaller factor so they still fit inside the dial.
        val valSp = (
            (
                if (spec.valueText.length >= 5) {
                    // With dialDim 130 a long value gets 27.3 and a short one 34.45 before the
                    // 13–46 clamp and the unclamped userScale multiply.
                    0.21f
                } else {
                    0.265f
                } *
                    dialDim
                )
                .coerceIn(13f, 46f) *
                userScale
            ).sp
        // Unit text follows the dial within 8.5–16 and a userScale limited to 0.85–1.25; dialDim
        // 130 and userScale 1 give 13.65 sp.
        val unitSp = (
            (0.105f * dialDim).coerceIn(8.5f, 16f) * userScale.coerceIn(0.85f, 1.25f)
        ).sp

        // The Box is fixed to the computed square rather than filling the constraints, which keeps
        // the arc circular inside non-square spaces.
        Box(
            modifier = Modifier.size(dialDim.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The arc is drawn first so the text column composed after it sits on top.
            WatchArcDialCanvas(
                progress = animatedProgress.value,
                minProgress = spec.minProgress,
                avgProgress = spec.avgProgress,
                maxProgress = spec.maxProgress,
                arcColor = spec.arcColor,
                strokeWidthDp = strokeDp,
            )
            // The column stacks value above unit and is centred in the dial by the Box's
            // contentAlignment.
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
