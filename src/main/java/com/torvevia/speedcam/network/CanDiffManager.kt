/*
 * Collects CAN traffic from a Wi-Fi dongle over HTTP and looks for the bits that follow a car
 * control being switched. One path runs a live "mute radar": it first learns which bits change on
 * their own, then reports changes on the remaining bits. The other path captures labelled ON and
 * OFF CSV snapshots and compares per-ID bit profiles to find bits that differ between the two
 * states. Both paths publish their results through one shared session StateFlow, so the UI only
 * reads state and calls these entry points.
 */
package com.torvevia.speedcam.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Process-wide singleton, so the session state and the radar job are shared by every caller.
 */
object CanDiffManager {

    /**
     * Written as the first line of each snapshot's rawCsv, because header lines in the dongle's
     * exports are dropped while collecting.
     */
    private const val CSV_HEADER =
        "Time Stamp,ID,Extended,Dir,Bus,LEN,D1,D2,D3,D4,D5,D6,D7,D8"

    /**
     * Single source of truth for the UI; every mutation replaces the whole value with a copy.
     */
    private val _session = MutableStateFlow(CanDiffSessionState())
    val session: StateFlow<CanDiffSessionState> = _session.asStateFlow()

    /**
     * At most one radar coroutine is tracked; starting or stopping the radar cancels the previous
     * one.
     */
    private var radarJob: Job? = null
    /**
     * SupervisorJob keeps one failed or cancelled radar run from cancelling the scope, so the
     * radar can be started again later.
     */
    private val radarScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun setActiveTab(tab: CanLabTab) {
        _session.value = _session.value.copy(activeTab = tab)
    }

    /**
     * Besides clearing the UI list, an empty radarHits makes the running radar loop drop its own
     * accumulated hits on its next poll.
     */
    fun clearRadarHits() {
        _session.value = _session.value.copy(radarHits = emptyList())
    }

    /**
     * Cancels the coroutine cooperatively: the loops exit at their next isActive check or
     * suspension point (delay).
     */
    fun stopMuteRadar() {
        radarJob?.cancel()
        radarJob = null
        _session.value = _session.value.copy(
            mutePhase = MuteRadarPhase.OFF,
            radarStatus = "Stopped. Tap 'Mute Noise (3s)' to scan again."
        )
    }

    /**
     * Live radar: samples for 3s to mask every noisy bit, then reports only new changes on quiet bits.
     * Polls /api/can/frames.
     */
    fun startMuteRadar(manualBaseUrl: String? = null) {
        // Each run starts from scratch: masks, baselines and hits are local to the coroutine, so a
        // restart re-learns the noise.
        radarJob?.cancel()
        radarJob = radarScope.launch {
            // Resolved inside the coroutine because resolveBaseUrl may suspend.
            val baseUrl = resolveBaseUrl(manualBaseUrl)
            if (baseUrl == null) {
                _session.value = _session.value.copy(
                    mutePhase = MuteRadarPhase.OFF,
                    radarStatus = "Dongle offline \u2022 Connect to car Wi-Fi or set IP first."
                )
                return@launch
            }

            // Sequence cursor for incremental polling; each successful response can advance it so
            // later polls request only newer frames.
            var lastSeq = 0L
            // Per CAN ID, eight ints, one per data byte; a set bit marks a bit seen toggling
            // during sampling and ignored afterwards.
            val noisyMask = HashMap<Long, IntArray>()
            // Per CAN ID, the last accepted byte values that new frames are compared against.
            val baseline = HashMap<Long, IntArray>()
            val extMap = HashMap<Long, Boolean>()
            // Keyed by "idHex_byteIndex", so repeated changes on the same byte merge into one hit
            // instead of adding rows.
            val hits = LinkedHashMap<String, LiveRadarHit>()

            _session.value = _session.value.copy(
                mutePhase = MuteRadarPhase.SAMPLING,
                radarStatus = "Sampling 3s baseline \u2014 don't touch pedals/buttons...",
                mutedByteCount = 0,
                radarHits = emptyList()
            )

            // --- Phase 1: 3-second MUTE sampling ---
            val sampleEnd = System.currentTimeMillis() + 3_000L
            // The window is checked only between polls, and a poll can block up to its 2s timeout,
            // so sampling may run past 3s.
            while (isActive && System.currentTimeMillis() < sampleEnd) {
                val poll = httpGetText(
                    "$baseUrl/api/can/frames?since=$lastSeq",
                    timeoutMs = 2_000
                )
                // A failed poll is ignored: lastSeq stays put and the next poll asks for the same
                // range again. Hits are thrown away during sampling.
                poll.onSuccess { body ->
                    lastSeq = ingestFramesForRadar(
                        body,
                        lastSeq,
                        _session.value.excludeUdsAndTx,
                        sampleMode = true,
                        noisyMask = noisyMask,
                        baseline = baseline,
                        extMap = extMap,
                        hits = mutableMapOf()
                    )
                }
                // Pause between polls so the dongle is not requested continuously while the
                // baseline is learned.
                delay(280)
            }
            // Stops here if cancelled during sampling, so a stopped radar never switches to the
            // ARMED phase.
            if (!isActive) return@launch

            // Counts bytes that have any noisy bit, not single bits: masks [0x03, 0x00, 0x80, 0,
            // 0, 0, 0, 0] count as 2.
            val maskedBits = noisyMask.values.sumOf { mask ->
                mask.count { it != 0 }
            }
            _session.value = _session.value.copy(
                mutePhase = MuteRadarPhase.ARMED,
                radarStatus =
                    "RADAR ARMED ($maskedBits noisy bytes masked) \u2022 Press any car button or switch!",
                mutedByteCount = maskedBits
            )

            // --- Phase 2: LIVE RADAR on only quiet bits ---
            while (isActive) {
                // Hits cleared from the session are dropped here too, so only later changes show.
                if (_session.value.radarHits.isEmpty()) hits.clear()
                val poll = httpGetText(
                    "$baseUrl/api/can/frames?since=$lastSeq",
                    timeoutMs = 2_000
                )
                poll.onSuccess { body ->
                    lastSeq = ingestFramesForRadar(
                        body, lastSeq, _session.value.excludeUdsAndTx,
                        sampleMode = false,
                        noisyMask = noisyMask,
                        baseline = baseline,
                        extMap = extMap,
                        hits = hits
                    )
                    // Newest change first, capped at 40 rows for the UI.
                    val hitList = hits.values.sortedByDescending { it.lastChangedMs }.take(40)
                    // update applies the change atomically, so fields set concurrently by other
                    // methods (tab, filter) are kept.
                    _session.update { it.copy(
                        radarHits = hitList
                    ) }
                }
                // A slower poll rate in the armed phase than during sampling.
                delay(420)
            }
        }
    }

    private suspend fun resolveBaseUrl(manualBaseUrl: String?): String? {
        val manual = manualBaseUrl?.trim()?.takeIf { it.isNotBlank() }
        return when {
            manual != null ->
                if (manual.startsWith("http://") || manual.startsWith("https://"))
                    manual.trimEnd('/')
                else "http://${manual.trimEnd('/')}"

            else -> HubResolver.resolveDongleUrl()
        }
    }

    /**
     * Parses one /api/can/frames JSON response and updates the caller's maps in place. In sample
     * mode it ORs bit changes into noisyMask. Otherwise it records changes on unmasked bits into
     * hits. It returns the highest sequence number seen, never lower than curSeq.
     */
    private fun ingestFramesForRadar(
        rawJson: String,
        curSeq: Long,
        excludeUds: Boolean,
        sampleMode: Boolean,
        noisyMask: MutableMap<Long, IntArray>,
        baseline: MutableMap<Long, IntArray>,
        extMap: MutableMap<Long, Boolean>,
        hits: MutableMap<String, LiveRadarHit>
    ): Long {
        var latest = curSeq
        try {
            val root = JSONObject(rawJson)
            // Without a "seq" field the cursor stays at curSeq.
            val s = root.optLong("seq", curSeq)
            if (s > latest) latest = s
            // A response without a frames array still advances the cursor.
            val arr = root.optJSONArray("frames") ?: return latest
            val now = System.currentTimeMillis()
            for (i in 0 until arr.length()) {
                val f = arr.optJSONObject(i) ?: continue
                // IDs are hex with an optional 0x prefix; a frame whose ID does not parse is
                // skipped.
                val idRaw = f.optString("id", "").removePrefix("0x").removePrefix("0X")
                val idInt = idRaw.toLongOrNull(16) ?: continue
                // Without an explicit flag, an ID longer than three hex digits is treated as
                // extended, e.g. "7E8" is standard and "18DAF110" is extended.
                val ext = f.optBoolean("extended", idRaw.length > 3)
                val dir = f.optString("dir", "")
                // When filtering, TX frames, standard IDs 0x7DF and 0x7E0 to 0x7EF, and extended
                // IDs whose top 16 bits are 0x18DA or 0x18DB are dropped.
                if (excludeUds) {
                    if (dir.equals("TX", ignoreCase = true)) continue
                    if (!ext && (
                            idInt in 0x7E0L..0x7EFL || idInt == 0x7DFL
                            )
                    ) continue
                    if (ext && (
                            (idInt and 0xFFFF0000L) == 0x18DA0000L ||
                                (idInt and 0xFFFF0000L) == 0x18DB0000L
                            )
                    ) continue
                }
                val data = f.optJSONArray("data") ?: continue
                // The length comes from the data array itself, capped at 8; missing positions stay
                // 0 and values are masked to one byte.
                val dlc = minOf(8, data.length())
                val bytes = IntArray(8) { idx -> if (idx < dlc) (data.optInt(idx, 0) and 0xFF) else 0 }
                extMap[idInt] = ext
                val base = baseline[idInt]
                // The first frame of an ID only sets its baseline and an empty mask. This also
                // holds for IDs first seen while armed, so their first frame never counts as a
                // hit.
                if (base == null) {
                    baseline[idInt] = bytes
                    noisyMask[idInt] = IntArray(8)
                    continue
                }
                // getOrPut covers an ID whose baseline exists without a mask entry.
                val nMask = noisyMask.getOrPut(idInt) { IntArray(8) }
                if (sampleMode) {
                    for (b in 0 until dlc) {
                        val d = (base[b] xor bytes[b]) and 0xFF
                        if (d != 0) nMask[b] = nMask[b] or d
                        // The baseline follows every frame, so the mask gathers frame-to-frame
                        // flips rather than drift from the very first frame.
                        base[b] = bytes[b]
                    }
                } else {
                    for (b in 0 until dlc) {
                        // Only changed bits outside the noise mask count: mask 0x0F, baseline 0x10
                        // and new value 0x31 give xor 0x21, and masking with 0xF0 leaves 0x20.
                        val quietDiff = ((base[b] xor bytes[b]) and 0xFF) and
                            (nMask[b].inv() and 0xFF)
                        if (quietDiff != 0) {
                            // Extended IDs are shown as 8 hex digits, standard IDs as 3.
                            val idHex = if (ext) String.format("0x%08X", idInt) else String.format("0x%03X", idInt)
                            val key = "${idHex}_$b"
                            val prev = hits[key]
                            // The bits already reported for this byte stay set, so the mask shows
                            // every quiet bit that has changed since the hit first appeared.
                            val mergedMask = (prev?.quietDiffMask ?: 0) or quietDiff
                            hits[key] = LiveRadarHit(
                                idInt = idInt,
                                idHex = idHex,
                                isExtended = ext,
                                byteIndex = b,
                                savvyCol = b + 1,
                                quietDiffMask = mergedMask,
                                baselineVal = base[b],
                                currentVal = bytes[b],
                                lastChangedMs = now
                            )
                            // The new value is the baseline for the next change, so a hit is reported once.
                            base[b] = bytes[b]
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // Malformed payload: keep the sequence number reached so far.
        }
        return latest
    }

    /**
     * Captures one slot and recomputes the diff analysis from all filled slots. A call made while
     * capturingSlot is set returns at once without capturing.
     */
    suspend fun captureSlot(slot: CanDiffSlot, manualBaseUrl: String? = null) {
        if (_session.value.capturingSlot != null) return
        _session.value = _session.value.copy(
            capturingSlot = slot,
            statusText = "Capturing ${slot.fileBase} (~0.45s merged CAN window)..."
        )
        // Suspends on the IO dispatcher for the HTTP exports; the session shows the capturing
        // state meanwhile.
        val result = captureDongleSnapshot(slot.fileBase, manualBaseUrl)
        result.onSuccess { snap ->
            val current = _session.value
            // Only the captured slot is replaced; the other three snapshots are kept.
            val updated = when (slot) {
                CanDiffSlot.ON_1 -> current.copy(on1 = snap)
                CanDiffSlot.OFF_1 -> current.copy(off1 = snap)
                CanDiffSlot.ON_2 -> current.copy(on2 = snap)
                CanDiffSlot.OFF_2 -> current.copy(off2 = snap)
            }
            // Analysis runs on every capture, so partial results (one pair) appear before all four
            // slots are filled.
            val analysis = analyzeDiff(
                on1 = updated.on1, off1 = updated.off1,
                on2 = updated.on2, off2 = updated.off2,
                excludeUdsAndTx = updated.excludeUdsAndTx
            )
            _session.value = updated.copy(
                capturingSlot = null,
                statusText = "${slot.fileBase}: ${snap.frames.size} frames, " +
                    "${snap.uniqueIds} IDs from " + snap.sourceUrl.removePrefix("http://"),
                analysis = analysis
            )
        }
        // On failure the existing snapshots and analysis are left unchanged; only the busy flag
        // and the status text change.
        result.onFailure { err ->
            _session.value = _session.value.copy(
                capturingSlot = null,
                statusText = "${slot.fileBase} failed: ${err.message}"
            )
        }
    }

    /**
     * Recomputes the analysis right away from the stored snapshots. A running radar also reads
     * this flag on each poll, so the change applies to its later polls.
     */
    fun setExcludeUdsAndTx(exclude: Boolean) {
        val s = _session.value
        _session.value = s.copy(
            excludeUdsAndTx = exclude,
            analysis = analyzeDiff(
                on1 = s.on1, off1 = s.off1,
                on2 = s.on2, off2 = s.off2,
                excludeUdsAndTx = exclude
            )
        )
    }

    /**
     * Clears snapshots, analysis and radar results but keeps the selected tab and the filter
     * choice.
     */
    fun resetSession() {
        _session.value = CanDiffSessionState(
            activeTab = _session.value.activeTab,
            excludeUdsAndTx = _session.value.excludeUdsAndTx
        )
    }

    /**
     * Builds one snapshot by merging three CSV exports taken 150ms apart. If they are empty, it
     * enables capture on the dongle and exports once more. The result fails when no dongle is
     * found, the first export fails, or no line parses into a frame.
     */
    suspend fun captureDongleSnapshot(
        slotLabel: String,
        manualBaseUrl: String? = null
    ): Result<CanSnapshot> = withContext(Dispatchers.IO) {
        // Same URL normalisation as resolveBaseUrl, done inline.
        val baseUrl = manualBaseUrl?.trim()?.takeIf { it.isNotBlank() }?.let { manual ->
            if (manual.startsWith("http://") || manual.startsWith("https://"))
                manual.trimEnd('/')
            else
                "http://${manual.trimEnd('/')}"
        } ?: HubResolver.resolveDongleUrl()

        if (baseUrl == null) {
            return@withContext Result.failure(
                Exception("OBD Dongle not reachable. Connect to car Wi-Fi or enter its IP.")
            )
        }

        // A set, so identical lines repeated across overlapping exports are kept once, in the
        // order first seen.
        val collected = LinkedHashSet<String>()
        var okFetches = 0
        var lastErr: String? = null

        // Merged window: several short CSV exports, deduplicated by line.
        repeat(3) { pass ->
            val result = httpGetText("$baseUrl/api/can/export.csv", timeoutMs = 2_500)
            // Blank lines and any "Time Stamp" header lines are skipped; the header is written
            // back once when rawCsv is built.
            result.onSuccess { body ->
                okFetches++
                body.lineSequence().forEach { line ->
                    val trimmed = line.trim()
                    if (trimmed.isNotEmpty() && !trimmed.startsWith("Time Stamp", ignoreCase = true))
                        collected.add(trimmed)
                }
            }
            // Failures on later passes are only recorded and do not stop the merge.
            result.onFailure { err ->
                lastErr = err.message
            }
            // The first export decides reachability: failing it aborts at once with that error.
            if (pass == 0 && okFetches == 0)
                return@withContext Result.failure(Exception(lastErr ?: "Failed to read /api/can/export.csv"))
            // No wait after the last pass.
            if (pass < 2) delay(150)
        }

        if (collected.isEmpty()) {
            // Nothing collected: ask the dongle to start capturing, then export once more.
            httpGetText("$baseUrl/api/can/capture?active=1", timeoutMs = 1_500)
            // Gives the dongle a short time to record frames before the retry export; that
            // export's failure is ignored and shows up as 0 frames below.
            delay(250)
            httpGetText("$baseUrl/api/can/export.csv", timeoutMs = 2_500).onSuccess { body ->
                body.lineSequence().forEach { line ->
                    val trimmed = line.trim()
                    if (trimmed.isNotEmpty() && !trimmed.startsWith("Time Stamp", ignoreCase = true))
                        collected.add(trimmed)
                }
            }
        }

        // Lines that do not parse are dropped from frames; sorting by timestamp orders the frames
        // no matter which export they came from.
        val frames = collected.mapNotNull { parseCsvLine(it) }
            .sortedBy { it.tsUs }

        if (frames.isEmpty()) {
            return@withContext Result.failure(
                Exception("Dongle returned 0 CAN frames (check ignition / CAN bus connection)")
            )
        }

        // rawCsv keeps the collected lines in arrival order, including lines that failed to parse.
        val csv = buildString {
            appendLine(CSV_HEADER)
            for (line in collected) appendLine(line)
        }

        Result.success(
            CanSnapshot(
                slotLabel = slotLabel,
                capturedAtMs = System.currentTimeMillis(),
                sourceUrl = baseUrl,
                rawCsv = csv,
                frames = frames
            )
        )
    }

    /**
     * With only pair 1, previewMatches comes from that pair. With both pairs, strictMatches keeps
     * bits that agree within both ON captures and both OFF captures and differ between ON and OFF.
     * Without on1 and off1 the result is empty.
     */
    fun analyzeDiff(
        on1: CanSnapshot?,
        off1: CanSnapshot?,
        on2: CanSnapshot?,
        off2: CanSnapshot?,
        excludeUdsAndTx: Boolean = true
    ): CanDiffAnalysis {
        if (on1 == null || off1 == null) {
            return CanDiffAnalysis(
                strictMatches = emptyList(),
                previewMatches = emptyList(),
                presenceDiffs = emptyList(),
                commonIdCount = 0,
                isFourWayReady = false
            )
        }

        val profiles1On = buildProfiles(on1.frames, excludeUdsAndTx)
        val profiles1Off = buildProfiles(off1.frames, excludeUdsAndTx)
        // Pair-1 matches are always computed and returned as previewMatches, also in the four-way
        // case.
        val singlePairMatches = diffTwoSnapshots(profiles1On, profiles1Off, isStrict = false)

        // commonIdCount here counts only IDs seen in both pair-1 snapshots.
        if (on2 == null || off2 == null) {
            val common = profiles1On.keys.intersect(profiles1Off.keys).size
            val presence = buildPresenceDiffs(
                onSnaps = listOf(on1),
                offSnaps = listOf(off1),
                excludeUdsAndTx = excludeUdsAndTx
            )
            return CanDiffAnalysis(
                strictMatches = emptyList(),
                previewMatches = singlePairMatches,
                presenceDiffs = presence,
                commonIdCount = common,
                isFourWayReady = false
            )
        }

        val profiles2On = buildProfiles(on2.frames, excludeUdsAndTx)
        val profiles2Off = buildProfiles(off2.frames, excludeUdsAndTx)

        // Only IDs present in all four captures can give strict matches; sorting keeps the output
        // in ID order.
        val commonIds = profiles1On.keys
            .intersect(profiles1Off.keys)
            .intersect(profiles2On.keys)
            .intersect(profiles2Off.keys)
            .sorted()

        val strictMatches = ArrayList<CanBitDiffMatch>()
        for (id in commonIds) {
            val a1 = profiles1On[id] ?: continue
            val a2 = profiles2On[id] ?: continue
            val b1 = profiles1Off[id] ?: continue
            val b2 = profiles2Off[id] ?: continue

            // Bytes are compared only up to the shortest length any of the four profiles saw for
            // this ID.
            val maxByte = minOf(
                minOf(a1.minDlc, a2.minDlc),
                minOf(b1.minDlc, b2.minDlc)
            ).coerceIn(0, 8)

            for (byteIndex in 0 until maxByte) {
                // Bits that held a single value within each of the four captures.
                val stableBoth = a1.stableMask[byteIndex] and
                    a2.stableMask[byteIndex] and
                    b1.stableMask[byteIndex] and
                    b2.stableMask[byteIndex]
                if (stableBoth == 0) continue

                // Bits stable in all four captures, equal across both ON and both OFF, but different ON vs OFF.
                val onAgree = (a1.stableVal[byteIndex] xor a2.stableVal[byteIndex]).inv() and stableBoth
                val offAgree = (b1.stableVal[byteIndex] xor b2.stableVal[byteIndex]).inv() and stableBoth
                // Example: ON stable values 0x05 and 0x05, OFF values 0x01 and 0x01, all bits
                // stable: both agree masks are 0xFF, and 0x05 xor 0x01 gives diffMask 0x04, so
                // bitIndices is [2], onMasked 0x04 and offMasked 0x00.
                val diffMask = stableBoth and onAgree and offAgree and
                    (a1.stableVal[byteIndex] xor b1.stableVal[byteIndex])
                if (diffMask == 0) continue

                // onValue and offValue are raw bytes from the first frame of each pair-1 capture,
                // while the masked values come from the stable bits.
                strictMatches.add(
                    CanBitDiffMatch(
                        idInt = id,
                        idHex = a1.idHex,
                        isExtended = a1.isExtended,
                        byteIndex = byteIndex,
                        savvyCol = byteIndex + 1,
                        diffMask = diffMask,
                        bitIndices = (0..7).filter { (diffMask and (1 shl it)) != 0 },
                        onValue = a1.sampleByte[byteIndex],
                        offValue = b1.sampleByte[byteIndex],
                        onMasked = a1.stableVal[byteIndex] and diffMask,
                        offMasked = b1.stableVal[byteIndex] and diffMask,
                        isStrictFourWay = true
                    )
                )
            }
        }

        // Presence is checked across both pairs, so an ID must be missing from both OFF captures
        // to count as ON-only.
        val presence = buildPresenceDiffs(
            onSnaps = listOf(on1, on2),
            offSnaps = listOf(off1, off2),
            excludeUdsAndTx = excludeUdsAndTx
        )

        return CanDiffAnalysis(
            strictMatches = strictMatches,
            previewMatches = singlePairMatches,
            presenceDiffs = presence,
            commonIdCount = commonIds.size,
            isFourWayReady = true
        )
    }

    /**
     * Finds bits that are stable in both profiles and hold opposite values; isStrict is only
     * copied into each match.
     */
    private fun diffTwoSnapshots(
        pOn: Map<Long, IdBitProfile>,
        pOff: Map<Long, IdBitProfile>,
        isStrict: Boolean
    ): List<CanBitDiffMatch> {
        val out = ArrayList<CanBitDiffMatch>()
        // IDs present in only one snapshot are ignored here; buildPresenceDiffs reports those.
        val commonIds = pOn.keys.intersect(pOff.keys).sorted()
        for (id in commonIds) {
            val a = pOn[id] ?: continue
            val b = pOff[id] ?: continue
            // Example: profiles with minDlc 8 and 6 compare bytes 0 to 5 only.
            val maxByte = minOf(a.minDlc, b.minDlc).coerceIn(0, 8)
            for (byteIndex in 0 until maxByte) {
                val stableBoth = a.stableMask[byteIndex] and b.stableMask[byteIndex]
                val diffMask = stableBoth and
                    (a.stableVal[byteIndex] xor b.stableVal[byteIndex])
                if (diffMask == 0) continue
                out.add(
                    CanBitDiffMatch(
                        idInt = id,
                        idHex = a.idHex,
                        isExtended = a.isExtended,
                        byteIndex = byteIndex,
                        savvyCol = byteIndex + 1,
                        diffMask = diffMask,
                        bitIndices = (0..7).filter { (diffMask and (1 shl it)) != 0 },
                        onValue = a.sampleByte[byteIndex],
                        offValue = b.sampleByte[byteIndex],
                        onMasked = a.stableVal[byteIndex] and diffMask,
                        offMasked = b.stableVal[byteIndex] and diffMask,
                        isStrictFourWay = isStrict
                    )
                )
            }
        }
        return out
    }

    /**
     * Summarises frames per CAN ID: which bits were seen as 0 and as 1, which bits never changed,
     * their values, the shortest length and the first frame's bytes. With excludeUdsAndTx, only RX
     * frames whose ID is not flagged as diagnostic are used.
     */
    private fun buildProfiles(
        frames: List<ParsedCanFrame>,
        excludeUdsAndTx: Boolean
    ): Map<Long, IdBitProfile> {
        val filtered = frames.filter { frame ->
            if (!excludeUdsAndTx) return@filter true
            frame.dir.equals("RX", ignoreCase = true) && !frame.isUdsDiagnosticId
        }
        val grouped = filtered.groupBy { it.idInt }
        val profiles = LinkedHashMap<Long, IdBitProfile>(grouped.size)
        for ((idInt, group) in grouped) {
            val first = group.first()
            // The shortest length in the group limits later comparisons, so a byte is compared
            // only where every frame had it.
            val minDlc = minOf(8, group.minOf { it.dlc })
            val seen0 = IntArray(8)
            val seen1 = IntArray(8)
            val sample = IntArray(8)

            // Each frame adds only the bytes within its own length; shorter frames add nothing for
            // higher bytes.
            for (frame in group) {
                val byteLimit = frame.dlc.coerceAtMost(8)
                for (byteIndex in 0 until byteLimit) {
                    val b = frame.data[byteIndex] and 0xFF
                    seen1[byteIndex] = seen1[byteIndex] or b
                    seen0[byteIndex] = seen0[byteIndex] or (b.inv() and 0xFF)
                }
            }
            // The first frame in capture order gives the sample bytes shown in matches and
            // presence diffs.
            for (byteIndex in 0 until first.dlc.coerceAtMost(8)) {
                sample[byteIndex] = first.data[byteIndex] and 0xFF
            }

            // A bit is stable when it was only ever seen as 0 or only ever as 1.
            val stableMask = IntArray(8) { i ->
                (seen0[i] xor seen1[i]) and 0xFF
            }
            // Example: values 0x0F and 0x0E give seen1 0x0F and seen0 0xF1, so stableMask is 0xFE
            // and stableVal 0x0E; bit 0 toggled and is excluded.
            val stableVal = IntArray(8) { i -> seen1[i] and stableMask[i] }

            profiles[idInt] = IdBitProfile(
                idInt = idInt,
                idHex = first.idHex,
                isExtended = first.isExtended,
                minDlc = minDlc,
                frameCount = group.size,
                seen0 = seen0,
                seen1 = seen1,
                stableMask = stableMask,
                stableVal = stableVal,
                sampleByte = sample
            )
        }
        return profiles
    }

    /**
     * Lists IDs seen in every ON capture and no OFF capture, or in every OFF capture and no ON
     * capture. IDs seen in only some captures of one side are left out. Profiles are rebuilt here
     * with the same filter.
     */
    private fun buildPresenceDiffs(
        onSnaps: List<CanSnapshot>,
        offSnaps: List<CanSnapshot>,
        excludeUdsAndTx: Boolean
    ): List<CanPresenceDiff> {
        val onMaps = onSnaps.map { buildProfiles(it.frames, excludeUdsAndTx) }
        val offMaps = offSnaps.map { buildProfiles(it.frames, excludeUdsAndTx) }

        val out = ArrayList<CanPresenceDiff>()
        // The union of IDs from every capture, sorted, so the output follows ID order.
        val allIds = (onMaps.flatMap { it.keys } + offMaps.flatMap { it.keys }).distinct().sorted()
        for (id in allIds) {
            val inAllOn = onMaps.all { it.containsKey(id) }
            val inNoOff = offMaps.none { it.containsKey(id) }
            val inAllOff = offMaps.all { it.containsKey(id) }
            val inNoOn = onMaps.none { it.containsKey(id) }
            if (inAllOn && inNoOff) {
                // The sample payload is taken from the first capture of the side where the ID
                // appears, limited to its shortest length and shown as space-separated hex bytes.
                val prof = onMaps.first()[id]!!
                val sample = (0 until prof.minDlc).joinToString(" ") { b ->
                    String.format("%02X", prof.sampleByte[b])
                }
                out.add(
                    CanPresenceDiff(
                        idHex = prof.idHex,
                        presentInOn = true,
                        presentInOff = false,
                        samplePayload = sample
                    )
                )
                continue
            }
            if (inAllOff && inNoOn) {
                val prof = offMaps.first()[id]!!
                val sample = (0 until prof.minDlc).joinToString(" ") { b ->
                    String.format("%02X", prof.sampleByte[b])
                }
                out.add(
                    CanPresenceDiff(
                        idHex = prof.idHex,
                        presentInOn = false,
                        presentInOff = true,
                        samplePayload = sample
                    )
                )
            }
        }
        return out
    }

    /**
     * Expects columns timestamp, hex ID, extended flag, direction, bus, length, then up to eight
     * hex data bytes, as in CSV_HEADER. It returns null when the timestamp, ID or length does not
     * parse.
     */
    private fun parseCsvLine(line: String): ParsedCanFrame? {
        val parts = line.split(',')
        // A line needs at least the six header fields; data columns may be missing.
        if (parts.size < 6) return null
        val tsUs = parts[0].trim().toLongOrNull() ?: return null
        val idHex = parts[1].trim().removePrefix("0x").removePrefix("0X")
        val idInt = idHex.toLongOrNull(16) ?: return null
        val ext = parts[2].trim().equals("true", ignoreCase = true)
        // An empty direction is treated as RX, so such frames pass the excludeUdsAndTx filter.
        val dir = parts[3].trim().ifBlank { "RX" }
        val bus = parts[4].trim().toIntOrNull() ?: 0
        // Lengths are clamped to 0..8, so "12" gives 8 and a negative value gives 0.
        val dlc = parts[5].trim().toIntOrNull()?.coerceIn(0, 8) ?: return null
        val data = IntArray(8) { i ->
            if (i < dlc) {
                // A data byte that is missing or not valid hex becomes 0 instead of rejecting the
                // line.
                val tok = parts.getOrNull(6 + i)?.trim().orEmpty()
                tok.toIntOrNull(16) ?: 0
            } else 0
        }
        return ParsedCanFrame(
            tsUs = tsUs,
            idInt = idInt,
            isExtended = ext,
            dir = dir,
            bus = bus,
            dlc = dlc,
            data = data
        )
    }

    /**
     * Blocking GET returning the body as text. Non-2xx statuses and thrown exceptions both become
     * a failed Result, so callers only branch on the Result. Callers run it on the IO dispatcher.
     */
    private fun httpGetText(url: String, timeoutMs: Int): Result<String> {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.requestMethod = "GET"
            conn.useCaches = false
            conn.setRequestProperty("Connection", "close")
            // Non-2xx responses keep the status code and URL in the message, which
            // captureDongleSnapshot can show as its error.
            if (conn.responseCode !in 200..299) {
                Result.failure(Exception("HTTP ${conn.responseCode} from $url"))
            } else {
                Result.success(conn.inputStream.bufferedReader().use { it.readText() })
            }
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Runs after either outcome, releasing the connection, which was also asked to close
            // via the Connection header.
            conn?.disconnect()
        }
    }
}
