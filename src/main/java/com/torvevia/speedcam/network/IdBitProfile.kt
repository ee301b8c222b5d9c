package com.torvevia.speedcam.network

/**
 * Per-CAN-ID bit profile: per payload byte column, the bits seen as 0 and 1,
 * the stable bits with their values, and a sample byte.
 */
data class IdBitProfile(
    val idInt: Long,
    val idHex: String,
    val isExtended: Boolean,
    val minDlc: Int,
    val frameCount: Int,
    val seen0: IntArray,
    val seen1: IntArray,
    val stableMask: IntArray,
    val stableVal: IntArray,
    val sampleByte: IntArray,
)
