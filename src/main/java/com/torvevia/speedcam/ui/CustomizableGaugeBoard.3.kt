package com.torvevia.speedcam.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import com.torvevia.speedcam.data.FrontGaugeConfig
import com.torvevia.speedcam.data.GaugeRenderSpec
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
private fun AddGaugesDialog(
    availableGauges: List<GaugeTypeOption>,
    onAddGauge: (GaugeType) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Rebuilt only when availableGauges changes by equality, not on every recomposition.
    val sections = remember(availableGauges) {
        gaugeSectionsForDisplay(availableGauges.map { it.type })
    }
    val categories = listOf(GAUGE_CATEGORY_FAVORITES) + sections.map { it.topLabel }
    // categories always starts with the favorites entry, so firstOrNull() is never null here. The
    // selection is remembered without a key, so it survives changes to availableGauges; if its
    // section disappears, the lookup below finds nothing.
    var selectedCategory by remember { mutableStateOf(categories.firstOrNull().orEmpty()) }

    val sectionsByLabel = remember(sections) { sections.associateBy { it.topLabel } }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { TextButton(onClick = onDismissRequest) { Text("Close") } },
        title = { Text("Add Gauges") },
        text = {
            if (availableGauges.isEmpty()) {
                Text("All gauges are already on screen.")
            } else {
                // The fixed height gives the lazy list a bounded height inside the dialog text
                // slot. It also keeps the dialog the same size when switching between short and
                // long categories.
                LazyColumn(modifier = Modifier.height(320.dp)) {
                    // The chip row is the first lazy item, so it scrolls away with the list rather
                    // than staying pinned.
                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            categories.forEach { category ->
                                FilterChip(
                                    selected = selectedCategory == category,
                                    onClick = { selectedCategory = category },
                                    label = { Text(category, maxLines = 1, softWrap = false) },
                                )
                            }
                        }
                    }

                    item { Spacer(Modifier.height(6.dp)) }

                    if (selectedCategory == GAUGE_CATEGORY_FAVORITES) {
                        // Lazy keys must be unique within the list, so availableGauges must not
                        // hold the same gauge type twice.
                        items(availableGauges, key = { it.type.name }) { option ->
                            ListItem(
                                headlineContent = { Text(option.title) },
                                supportingContent = {
                                    if (option.subtitle.isNotBlank()) Text(option.subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                },
                                trailingContent = { TextButton(onClick = { onAddGauge(option.type) }) { Text("Add") } },
                            )
                        }
                    } else {
                        val category = selectedCategory
                        val target = sectionsByLabel[category]
                        // Reached when the remembered selection names a section that is no longer
                        // built from availableGauges.
                        if (target == null) {
                            item { Text("Category not found.") }
                        } else {
                            target.subsections.forEach { subsection ->
                                item(key = "add-subsection-${target.topLabel}-${subsection.label}") {
                                    Text(
                                        text = subsection.label,
                                        style = MaterialTheme.typography.titleSmall,
                                        fontWeight = FontWeight.SemiBold,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.padding(vertical = 6.dp),
                                    )
                                }

                                items(subsection.options, key = { it.type.name }) { option ->
                                    ListItem(
                                        headlineContent = { Text(option.title) },
                                        supportingContent = {
                                            if (option.subtitle.isNotBlank()) Text(option.subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        },
                                        trailingContent = { TextButton(onClick = { onAddGauge(option.type) }) { Text("Add") } },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

private val MinHighlightColor = Color(0xFF38BDF8)
private val AvgHighlightColor = Color(0xFFE2E8F0)
private val MaxHighlightColor = Color(0xFFFFD600)
private val DarkGaugeCardBg = Color(0xFF070C15)

@Composable
fun UnifiedGaugeCard(
    spec: GaugeRenderSpec,
    config: FrontGaugeConfig,
    globalFontBoost: Float = 1f,
    highlightBorder: Color? = null,
    modifier: Modifier = Modifier
) {
    // Progress is clamped to 0..1 before animating, so the active arc never sweeps past the 270°
    // track. Each new target restarts a 120 ms tween from the current value.
    val animatedProgress by animateFloatAsState(
        targetValue = spec.progress.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 120),
        label = "gaugeProgress"
    )

    // Without an explicit highlight, the border is the arc colour at 48% alpha and 1.2 dp wide; a
    // highlight draws at full given colour and 2 dp.
    val borderColor = highlightBorder ?: spec.arcColor.copy(alpha = 0.48f)
    // Scales the dial and every text size below. For example, a 1.25 factor with a 1.2 boost gives
    // 1.5.
    val userScale = config.textScale.factor * globalFontBoost

    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = DarkGaugeCardBg
        ),
        border = BorderStroke(if (highlightBorder != null) 2.dp else 1.2.dp, borderColor)
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            val baseDialSize = when (config.ring) {
                WatchRing.STANDARD -> min(maxWidth, maxHeight) * 0.58f
                WatchRing.MINI -> min(maxWidth, maxHeight) * 0.36f
            }
            // Capped at the shorter side minus 4 dp so a large scale cannot overflow the card.
            // Example: 200×120 dp, STANDARD, scale 2: 120 × 0.58 × 2 = 139.2 dp, capped to 116 dp.
            val dialSize = (baseDialSize * userScale).coerceAtMost(min(maxWidth, maxHeight) - 4.dp)
            // A Dp value, 14% of dialSize.
            val arcWidthPx = dialSize * 0.14f
            // About 7.3% of dialSize with a 4 dp floor. For a 116 dp dial: 116 × 0.14 × 0.52 ≈ 8.4
            // dp.
            val ringStroke = (arcWidthPx * 0.52f).coerceAtLeast(4.dp)

            val baseHeaderSize = when (config.ring) {
                WatchRing.STANDARD -> 12.5.sp
                WatchRing.MINI -> 10.sp
            }
            val headerSize = (baseHeaderSize * userScale)

            val valueBaseSize = when (config.ring) {
                WatchRing.STANDARD -> 30.sp
                WatchRing.MINI -> 22.sp
            }
            // Only the value text is capped. STANDARD at scale 2 would be 60 sp and becomes 48 sp;
            // header and meta sizes grow unbounded.
            val valueSize = (valueBaseSize * userScale).let { if (it > 48.sp) 48.sp else it }

            val metaBaseSize = when (config.ring) {
                WatchRing.STANDARD -> 12.5.sp
                WatchRing.MINI -> 10.sp
            }
            val metaSize = (metaBaseSize * userScale)

            val vPad = when (config.ring) {
                WatchRing.STANDARD -> 2.dp
                WatchRing.MINI -> 1.dp
            }

            // 9% of dialSize with a 6 dp floor. A 116 dp dial gives about 10.4 dp.
            val watchKnobSize = (dialSize * 0.09f).coerceAtLeast(6.dp)

            if (maxHeight < dialSize * 0.75f) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The canvas is drawn first and the knob is layered on top, both centred in a
                    // square of dialSize.
                    Box(modifier = Modifier.size(dialSize), contentAlignment = Alignment.Center) {
                        WatchArcDialCanvas(
                            progress = animatedProgress,
                            minProgress = spec.minProgress,
                            avgProgress = spec.avgProgress,
                            maxProgress = spec.maxProgress,
                            arcColor = spec.arcColor,
                            strokeWidthDp = ringStroke.value
                        )
                        WatchSphereKnob(
                            progress = animatedProgress,
                            arcColor = spec.arcColor,
                            movingSphereColor = spec.movingSphereColor,
                            sizeDp = watchKnobSize
                        )
                    }
                    // weight(1f) gives the text column whatever width remains after the dial and
                    // the 8 dp gap.
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = spec.headerLabel,
                            color = Color(0xFFEAF4FF),
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelLarge,
                            fontSize = headerSize
                        )
                        Text(
                            text = spec.valueText,
                            color = Color.White,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Start,
                            fontSize = valueSize
                        )
                        // A blank meta line is omitted entirely, so no space is reserved for it.
                        if (spec.metaText.isNotBlank()) {
                            Text(
                                text = spec.metaText,
                                color = spec.movingSphereColor.copy(alpha = 0.95f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                textAlign = TextAlign.Start,
                                fontSize = metaSize
                            )
                        }
                    }
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(vPad)
                ) {
                    Text(
                        text = spec.headerLabel,
                        color = Color(0xFFEAF4FF),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelLarge,
                        fontSize = headerSize
                    )
                    Box(modifier = Modifier.size(dialSize), contentAlignment = Alignment.Center) {
                        WatchArcDialCanvas(
                            progress = animatedProgress,
                            minProgress = spec.minProgress,
                            avgProgress = spec.avgProgress,
                            maxProgress = spec.maxProgress,
                            arcColor = spec.arcColor,
                            strokeWidthDp = ringStroke.value
                        )
                        WatchSphereKnob(
                            progress = animatedProgress,
                            arcColor = spec.arcColor,
                            movingSphereColor = spec.movingSphereColor,
                            sizeDp = watchKnobSize
                        )
                    }
                    Text(
                        text = spec.valueText,
                        color = Color.White,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = valueSize
                    )
                    if (spec.metaText.isNotBlank()) {
                        Text(
                            text = spec.metaText,
                            color = spec.movingSphereColor.copy(alpha = 0.95f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontSize = metaSize
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun WatchArcDialCanvas(
    progress: Float,
    minProgress: Float?,
    avgProgress: Float?,
    maxProgress: Float?,
    arcColor: Color,
    strokeWidthDp: Float
) {
    // Fills the dialSize box around it; geometry below is derived from the shorter side.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val strokeWidth = strokeWidthDp.dp.toPx()
        // Inset by half the stroke so the round-capped stroke stays inside the canvas. The extra 3
        // dp covers the glow stroke, which is 4 dp wider and so reaches 2 dp further out.
        val baseInset = strokeWidth / 2f + 3.dp.toPx()
        // Floor of 10 px keeps the arc size positive on a very small canvas.
        val arcSize = (size.minDimension - baseInset * 2f).coerceAtLeast(10f)
        val rect = Offset(baseInset, baseInset)
        val center = Offset(baseInset + arcSize / 2f, baseInset + arcSize / 2f)
        val radius = arcSize / 2f

        // Compose angles run clockwise from the positive x axis. The arc therefore starts at
        // lower-left (135°) and ends at lower-right (405° = 45°), leaving a 90° gap at the bottom.
        val startAngle = 135f
        val sweep = 270f
        // The 3° floor keeps a visible round-capped dot at zero progress. Example: progress 0.5
        // gives 135°.
        val activeSweep = (sweep * progress).coerceAtLeast(3f)

        // The dark base is drawn first, then a 14% tint of the arc colour over the same full
        // track.
        drawArc(
            color = Color(0xFF131F2E),
            startAngle = startAngle,
            sweepAngle = sweep,
            useCenter = false,
            topLeft = rect,
            size = Size(arcSize, arcSize),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )

        drawArc(
            color = arcColor.copy(alpha = 0.14f),
            startAngle = startAngle,
            sweepAngle = sweep,
            useCenter = false,
            topLeft = rect,
            size = Size(arcSize, arcSize),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )

        // The wider translucent stroke is drawn under the solid arc to form a glow; swapping the
        // order would hide the solid arc.
        drawArc(
            color = arcColor.copy(alpha = 0.30f),
            startAngle = startAngle,
            sweepAngle = activeSweep,
            useCenter = false,
            topLeft = rect,
            size = Size(arcSize, arcSize),
            style = Stroke(width = strokeWidth + 4.dp.toPx(), cap = StrokeCap.Round)
        )
        drawArc(
            color = arcColor,
            startAngle = startAngle,
            sweepAngle = activeSweep,
            useCenter = false,
            topLeft = rect,
            size = Size(arcSize, arcSize),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )

        fun pointOnArc(p: Float): Offset {
            // Degrees to radians using the same start and sweep as drawArc, so markers land on the
            // drawn track. Out-of-range values are clamped to the track ends.
            val ang = ((p.coerceIn(0f, 1f) * sweep + startAngle) * (PI / 180)).toFloat()
            return Offset(
                x = center.x + cos(ang) * radius,
                y = center.y + sin(ang) * radius
            )
        }

        // The average tick crosses the track, spanning 110% of the stroke width centred on the
        // radius. Min and max dots are drawn afterwards, so they cover the tick where they
        // overlap.
        avgProgress?.let { p ->
            val ang = ((p.coerceIn(0f, 1f) * sweep + startAngle) * (PI / 180)).toFloat()
            val ro = radius - strokeWidth * 0.55f
            val ri = radius + strokeWidth * 0.55f
            drawLine(
                color = AvgHighlightColor,
                start = Offset(center.x + cos(ang) * ro, center.y + sin(ang) * ro),
                end = Offset(center.x + cos(ang) * ri, center.y + sin(ang) * ri),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }

        // A null marker is skipped. Dot radius is 36% of the stroke with a 2.5 dp floor.
        minProgress?.let { p ->
            drawCircle(
                color = MinHighlightColor,
                radius = (strokeWidth * 0.36f).coerceAtLeast(2.5.dp.toPx()),
                center = pointOnArc(p)
            )
        }

        // Drawn last and slightly larger (42%, 3 dp floor), so at the same position the max dot
        // covers the min dot.
        maxProgress?.let { p ->
            drawCircle(
                color = MaxHighlightColor,
                radius = (strokeWidth * 0.42f).coerceAtLeast(3.dp.toPx()),
                center = pointOnArc(p)
            )
        }

    }

}
