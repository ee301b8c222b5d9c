/*
 * Holds one custom reading's value, flag state, unit and validity.
 */
package com.torvevia.speedcam.data

data class CustomPidLive(
    val key: String,
    val label: String,
    val value: Float,
    val flagOn: Boolean,
    val isBitFlag: Boolean,
    val unit: String,
    val valid: Boolean
)
