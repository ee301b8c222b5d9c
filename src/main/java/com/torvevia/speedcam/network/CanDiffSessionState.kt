/*
 * Immutable state with defaults for a fresh session. It holds four optional snapshot slots, the
 * slot being captured, status text, a diff analysis that starts empty, and the mute-radar phase,
 * muted byte count and hits.
 */
package com.torvevia.speedcam.network

/** State for the Four-Tap + Mute-Radar workflow. */
data class CanDiffSessionState(
    val activeTab: CanLabTab = CanLabTab.FOUR_TAP,
    val on1: CanSnapshot? = null,
    val off1: CanSnapshot? = null,
    val on2: CanSnapshot? = null,
    val off2: CanSnapshot? = null,
    val excludeUdsAndTx: Boolean = true,
    val capturingSlot: CanDiffSlot? = null,
    val statusText: String = "Idle • Park with Ignition ON / idling, then snap ON #1",
    val analysis: CanDiffAnalysis = CanDiffAnalysis(emptyList(), emptyList(), emptyList(), 0, false),
    // Mute radar state
    val mutePhase: MuteRadarPhase = MuteRadarPhase.OFF,
    val radarStatus: String = "Tap 'Mute Noise (3s)' without touching car controls, then press any button.",
    val mutedByteCount: Int = 0,
    val radarHits: List<LiveRadarHit> = emptyList(),
) {
    /**
     * Returns the field that matches the slot, or null if that slot has no snapshot yet; because
     * the when covers the enum exhaustively, a new CanDiffSlot constant will not compile until it
     * is mapped here.
     */
    fun snapshotFor(slot: CanDiffSlot): CanSnapshot? = when (slot) {
        CanDiffSlot.ON_1 -> on1
        CanDiffSlot.OFF_1 -> off1
        CanDiffSlot.ON_2 -> on2
        CanDiffSlot.OFF_2 -> off2
    }
}
