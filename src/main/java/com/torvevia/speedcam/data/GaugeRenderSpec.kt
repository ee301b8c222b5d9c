/*
 * Immutable set of text, a Compose colour and progress values needed to draw one gauge; average
 * text defaults to "--", markers to null and history to empty.
 */
package com.torvevia.speedcam.data

import androidx.compose.ui.graphics.Color

data class GaugeRenderSpec(
    val id: String,
    val title: String,
    val valueText: String,
    val unitText: String,
    val progress: Float,
    val arcColor: Color,
    val minText: String,
    val maxText: String,
    val avgText: String = "--",
    val minProgress: Float? = null,
    val avgProgress: Float? = null,
    val maxProgress: Float? = null,
    val history: List<Float> = emptyList(),
    val subLabel: String? = null,
)
