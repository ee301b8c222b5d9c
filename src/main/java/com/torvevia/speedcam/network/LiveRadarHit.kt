package com.torvevia.speedcam.network

/**
 * One dynamic byte column in a live capture: the id and byte, its baseline and
 * current value, and the bits that differ (quietDiffMask).
 */
data class LiveRadarHit(
    val idInt: Long,
    val idHex: String,
    val isExtended: Boolean,
    val byteIndex: Int,
    val savvyCol: Int,
    val quietDiffMask: Int,
    val baselineVal: Int,
    val currentVal: Int,
    val lastChangedMs: Long,
) {
    /**
     * Bit 0 is least significant, so mask 0x05 yields [0, 2].
     */
    val diffBitIndices: List<Int>
        get() = (0..7).filter { (quietDiffMask and (1 shl it)) != 0 }

    /**
     * Higher bits are dropped, so 0x1A5 prints "0xA5".
     */
    val diffMaskHex: String
        get() = "0x%02X".format(quietDiffMask and 0xFF)
}
