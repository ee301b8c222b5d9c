package com.torvevia.speedcam.network

/**
 * A single CAN bit-diff match: (arb_id, byte_index, bit mask) whose
 * value differs between [onValue] and [offValue].
 */
data class CanBitDiffMatch(
    val idInt: Long,
    val idHex: String,
    val isExtended: Boolean,
    /** Zero-based byte offset within the frame's data bytes. */
    val byteIndex: Int,
    /** Savvy/OBDLink data column number shown in the report as D<n>. */
    val savvyCol: Int,
    /** Mask of the differing bits. */
    val diffMask: Int,
    /** Indices of the differing bits (e.g. [0, 2, 3]). */
    val bitIndices: List<Int>,
    /** Byte value as seen in the ON frames. */
    val onValue: Int,
    /** Byte value as seen in the OFF frames. */
    val offValue: Int,
    val onMasked: Int,
    val offMasked: Int,
    /** True when this combo also satisfies ON1==ON2 vs OFF1==OFF2. */
    val isStrictFourWay: Boolean
) {
    /** Human-readable list of the differing bits, e.g. "bit0 (0x01), bit2 (0x04)". */
    val bitSummary: String
        get() = bitIndices.joinToString(", ") { "bit$it (0x%02X)".format(1 shl it) }
}
