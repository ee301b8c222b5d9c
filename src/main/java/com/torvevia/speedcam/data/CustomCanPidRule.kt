package com.torvevia.speedcam.data

/**
 * One CAN reading rule. canId and bitMask stay as text, and isExtended selects 29-bit rather than
 * 11-bit IDs.
 */
data class CustomCanPidRule(
    val key: String,         // rule identifier
    val label: String,       // user-facing label
    val unit: String = "",   // unit suffix
    val canId: String,       // target CAN ID string
    val isExtended: Boolean = false, // true for extended CAN IDs, false for 11-bit IDs
    val byteIndex: Int = 0,  // payload byte index
    val dtype: String = "bitflag", // value type, e.g. "bitflag"
    val bitMask: String = "0xFF",  // bit mask as text, e.g. "0xFF"
    val scale: Float = 1.0f,       // multiplier
    val offset: Float = 0.0f       // value offset
)
