/*
 * Pairs one capture's raw CSV text with its parsed frames and recomputes statistics on each
 * access.
 */
package com.torvevia.speedcam.network

/** One captured set of CAN frames for a diff slot. */
data class CanSnapshot(
    val slotLabel: String,
    val capturedAtMs: Long,
    val sourceUrl: String,
    val rawCsv: String,
    val frames: List<ParsedCanFrame>,
) {
    /**
     * Repeated frames of one ID count once.
     */
    val uniqueIds: Int get() = frames.map { it.idInt }.distinct().size
    /**
     * Example: first and last timestamps of 1_000_000 and 3_500_000 µs give 2.5 s; fewer than two
     * frames give 0.0.
     */
    val durationSec: Double get() {
        if (frames.size < 2) return 0.0
        val tFirst = frames.minOf { it.tsUs }
        val tLast = frames.maxOf { it.tsUs }
        return ((tLast - tFirst).coerceAtLeast(0L)).toDouble() / 1_000_000.0
    }
}
