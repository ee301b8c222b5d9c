package com.torvevia.speedcam.data

/**
 * User-controlled presentation for one gauge card in the front layout.
 */
data class FrontGaugeConfig(
    val id: String,
    val width: GaugeCardWidth = GaugeCardWidth.MEDIUM,
    val height: GaugeCardHeight = GaugeCardHeight.STANDARD,
    val style: GaugeDisplayStyle = GaugeDisplayStyle.DIAL,
    val textScale: GaugeTextScale = GaugeTextScale.AUTO
)
