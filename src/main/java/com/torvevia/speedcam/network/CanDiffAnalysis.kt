package com.torvevia.speedcam.network

/**
 * CAN bit-flip candidates between the supplied snapshots.
 *
 * Tiers:
 *  - [strictMatches]: bits that differ between both ON snapshots and both
 *    OFF snapshots (ON1==ON2 != OFF1==OFF2).
 *  - [previewMatches]: ON1 vs OFF1 only, reported when the four-way
 *    comparison isn't ready.
 *  - [presenceDiffs]: arbitration IDs present in one test state but not
 *    the other.
 */
data class CanDiffAnalysis(
    val strictMatches: List<CanBitDiffMatch>,
    val previewMatches: List<CanBitDiffMatch>,
    val presenceDiffs: List<CanPresenceDiff>,
    val commonIdCount: Int,
    val isFourWayReady: Boolean
) {
    /**
     * Build a multi-line report.
     * Every non-null snapshot is listed in the header.
     */
    fun formatReport(
        on1: CanSnapshot?, off1: CanSnapshot?, on2: CanSnapshot?, off2: CanSnapshot?
    ): String {
        val sb = StringBuilder()
        sb.appendLine("=== CIVIC CAN SNAPSHOT BIT-DIFF REPORT ===")
        // Null snapshots are skipped; the rest appear in ON1, OFF1, ON2, OFF2 order.
        for (s in listOfNotNull(on1, off1, on2, off2)) {
            sb.appendLine(
                ("${s.slotLabel}: ${s.frames.size} frames, " +
                "${s.uniqueIds} IDs (%.2fs)").format(s.durationSec)
            )
        }
        sb.appendLine("Common IDs compared: $commonIdCount")
        sb.appendLine()

        // Only one tier is printed: strict matches once four-way comparison is ready, otherwise
        // the preview list, so the other list never shows in the report.
        val activeList = if (isFourWayReady) strictMatches else previewMatches
        val modeName = if (isFourWayReady) "STRICT 4-WAY MATCHES (ON1==ON2 != OFF1==OFF2)"
                       else "2-SNAP PREVIEW (ON1 != OFF1)"
        sb.appendLine("--- $modeName (${activeList.size}) ---")
        // The match section is always printed, even when empty, unlike the presence section below.
        if (activeList.isEmpty()) {
            sb.appendLine("None found.")
        } else {
            // A mask of 0x0D prints as "mask=0x0D [bit0 (0x01), bit2 (0x04), bit3 (0x08)]".
            activeList.forEach { m ->
                sb.appendLine(
                    ("${m.idHex}  D${m.savvyCol} (byte[${m.byteIndex}])  " +
                    "mask=0x%02X [%s]  ON=0x%02X -> OFF=0x%02X").format(
                        m.diffMask, m.bitSummary, m.onValue, m.offValue
                    )
                )
            }
        }

        if (presenceDiffs.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("--- PRESENCE-ONLY IDS (${presenceDiffs.size}) ---")
            presenceDiffs.forEach { p ->
                val where = if (p.presentInOn) "ON only" else "OFF only"
                sb.appendLine("${p.idHex} ($where)  sample=[${p.samplePayload}]")
            }
        }
        return sb.toString()
    }
}
