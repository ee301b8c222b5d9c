package com.torvevia.speedcam.network

/** One decoded CAN frame. */
data class ParsedCanFrame(
    val tsUs: Long,
    val idInt: Long,
    val isExtended: Boolean,
    val dir: String,
    val bus: Int,
    val dlc: Int,
    /** Payload bytes. */
    val data: IntArray,
) {
    /**
     * Standard ids pad to three hex digits and extended ids to eight, so 0x7E8 gives "0x7E8".
     */
    val idHex: String
        get() = if (isExtended) "0x%08X".format(idInt) else "0x%03X".format(idInt)

    /** True when this frame is part of UDS diagnostic addressing (req or resp). */
    val isUdsDiagnosticId: Boolean get() {
        if (!isExtended) {
            if (idInt == 0x7DFL) return true
            if (idInt in 0x7DFL until 0x7F0L) return true
            if (idInt in 0x07E0L..0x07EFL) return true
        } else {
            // 29-bit diagnostic addressing 18DAxxxx / 18DBxxxx
            if ((idInt and 0xFFFF0000L) == 0x18DA0000L) return true
            if ((idInt and 0xFFFF0000L) == 0x18DB0000L) return true
        }
        return false
    }
}
