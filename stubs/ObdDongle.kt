package stubs

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Stand-in for the OBD dongle (the ESP32-S3 "dongle_s3" on the car's OBD port): an HTTP device serving live telemetry.
 * - `GET /api/version`, `POST /update`: as every car node ([CarNode]), device "dongle_s3".
 * - CAN lab: the dongle sniffs a simulated bus, a frame of each id every 10 ms: 0x0C9 (a counter and an rpm byte that
 *   change every frame), and the car's [switchOn] button: bit 3 of 0x1A0 byte 2, bits 0 and 6 of 0x18FEF100 (extended)
 *   byte 5, 0x2F0 sent only while on, the UDS reply 0x7E8 to the dongle's poll of that switch, and the dongle's own
 *   TX status 0x5F0. `GET /api/can/capture?active=1|0` arms or stops its capture log; `GET /api/can/export.csv` the
 *   log's last 250 ms as CSV (`Time Stamp,ID,Extended,Dir,Bus,LEN,D1..D8`; only the header while not armed);
 *   `GET /api/can/frames?since=<seq>` the live frames after that sequence number, {seq, frames:[{id, extended, dir, data}]}.
 * - `POST /api/custom_pids` {custom_pids_seq, custom_pids:[rule]}: keeps the rules ([customPids]) and their sequence;
 *   [customPidValues] reads each rule off the bus's latest frame of its id.
 * - `GET /api/telemetry`: one frame of a simulated engine that steps on by 0.5 s of driving per request: it cranks
 *   once, then loops idle, a pull from 0 to 120 km/h, a cruise and a stop. rpm, speed, boost, torque, power, fuel rate
 *   and battery follow from that state; `battMinV`/`battMaxV` and the last and best 0-100 km/h times are kept since
 *   the last peak reset; `profileId` is the profile last set; the extended readings the last PID selection names
 *   come with their valid flags set; `customPids` are [customPidValues]; `version` is the node's. Setting [failWith]
 *   makes it answer that HTTP status instead.
 * - `GET /api/reset_peaks`: battery min/max restart from the present reading and the best 0-100 time clears.
 * - `GET /api/profile?set=<0|1|2>`: the profile reported from then on.
 * - `GET /api/pids?mask=&seq=&pids=`: keeps the DID mask, sequence and PID list (a csv of gauge keys); without
 *   `mask` it answers what it keeps.
 * - `GET /api/console`: the dongle's log, a line per command it applied.
 */
class ObdDongle(version: Int = 1) : CarNode("dongle_s3", version) {
    // CAN lab (JOBS 20): the simulated bus, the capture log and the custom PID rules the dongle was sent.
    class Frame(val seq: Long, val tsUs: Long, val id: Long, val extended: Boolean, val dir: String, val data: List<Int>)

    /** The car's switch; frames already on the bus keep the state they were sent with. */
    @Volatile var switchOn = false
        set(value) { synchronized(bus) { advanceBus(); field = value } }
    @Volatile var capturing = false
        private set
    private val bus = ArrayDeque<Frame>()
    private val startNs = System.nanoTime()
    private var busUs = 0L
    private var busSeq = 0L
    private var capturedFromUs = 0L
    @Volatile var customPidsSeq = 0L
    @Volatile var customPids: List<JsonObject> = emptyList()

    init {
        route("/api/can/capture") { call ->
            synchronized(bus) { advanceBus(); capturing = call.query["active"] == "1"; capturedFromUs = busUs }
            json("""{"capturing":$capturing}""")
        }
        route("/api/can/export.csv") { Reply(200, exportCsv().toByteArray(), "text/csv") }
        route("/api/can/frames") { call -> json(liveFrames(call.query["since"]?.toLongOrNull() ?: 0L)) }
        route("/api/custom_pids") { call ->
            val body = Json.parseToJsonElement(call.text).jsonObject
            customPidsSeq = (body["custom_pids_seq"] as? JsonPrimitive)?.longOrNull ?: customPidsSeq
            customPids = body["custom_pids"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
            json("""{"ok":true,"custom_pids_seq":$customPidsSeq}""")
        }
    }

    /** Sends the frames of each 10 ms tick up to now (at most the last second's), keeping one second of them. */
    private fun advanceBus() {
        val nowUs = (System.nanoTime() - startNs) / 1000
        busUs = maxOf(busUs, nowUs - 1_000_000)
        while (busUs + 10_000 <= nowUs) {
            busUs += 10_000
            val k = (busUs / 10_000).toInt()
            val on = if (switchOn) 1 else 0
            fun send(id: Long, ext: Boolean, dir: String, vararg data: Int) { bus.addLast(Frame(++busSeq, busUs, id, ext, dir, data.toList())) }
            send(0x0C9, false, "RX", k and 0x0F, (k * 37) and 0xFF, 0x12, 0, 0, 0, 0, 0x80)
            send(0x1A0, false, "RX", 0x40, 0, 0x20 or (on shl 3), 0, 0x05)
            send(0x18FEF100, true, "RX", 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, on * 0x41, 0xFF, 0xFF)
            if (on == 1) send(0x2F0, false, "RX", 0x01, 0x10, 0x00)
            send(0x7E8, false, "RX", 0x04, 0x62, 0x11, 0x22, on, 0, 0, 0)
            send(0x5F0, false, "TX", on, 0xA5)
        }
        while (bus.isNotEmpty() && bus.first().tsUs <= busUs - 1_000_000) bus.removeFirst()
    }

    private fun exportCsv(): String = synchronized(bus) {
        advanceBus()
        buildString {
            appendLine("Time Stamp,ID,Extended,Dir,Bus,LEN,D1,D2,D3,D4,D5,D6,D7,D8")
            if (capturing) bus.filter { it.tsUs >= maxOf(capturedFromUs, busUs - 250_000) }.forEach { f ->
                appendLine((listOf(f.tsUs, "%08X".format(f.id), f.extended, f.dir, 0, f.data.size) + f.data.map { "%02X".format(it) }).joinToString(","))
            }
        }
    }

    private fun liveFrames(since: Long): String = synchronized(bus) {
        advanceBus()
        buildJsonObject {
            put("seq", busSeq)
            putJsonArray("frames") {
                bus.filter { it.seq > since }.forEach { f ->
                    addJsonObject {
                        put("id", "%X".format(f.id)); put("extended", f.extended); put("dir", f.dir)
                        putJsonArray("data") { f.data.forEach { add(it) } }
                    }
                }
            }
        }.toString()
    }

    /** The live value of each custom PID rule, read off the latest frame of its id: {key:{label, val, on, bitflag, unit, valid}}. */
    fun customPidValues(): JsonObject = synchronized(bus) {
        advanceBus()
        buildJsonObject {
            customPids.forEach { rule ->
                fun str(key: String) = (rule[key] as? JsonPrimitive)?.content.orEmpty()
                fun hex(key: String) = str(key).removePrefix("0x").removePrefix("0X").toLongOrNull(16)
                val id = hex("can_id")
                val at = (rule["byte_index"] as? JsonPrimitive)?.intOrNull ?: 0
                val data = bus.lastOrNull { it.id == id && it.extended == ((rule["is_extended"] as? JsonPrimitive)?.booleanOrNull ?: false) }?.data
                val dtype = str("dtype")
                val raw = data?.let { d ->
                    when (dtype) {
                        "uint16", "int16" -> d.getOrNull(at + 1)?.let { lo -> (d[at] shl 8 or lo).let { if (dtype == "int16") it.toShort().toInt() else it } }
                        "int8" -> d.getOrNull(at)?.toByte()?.toInt()
                        else -> d.getOrNull(at)
                    }
                }
                val masked = raw?.let { it and (hex("bit_mask") ?: 0xFF).toInt() }
                fun num(key: String, default: Double) = (rule[key] as? JsonPrimitive)?.doubleOrNull ?: default
                putJsonObject(str("key")) {
                    put("label", str("label")); put("unit", str("unit")); put("bitflag", dtype == "bitflag")
                    put("on", (masked ?: 0) != 0); put("valid", masked != null)
                    put("val", if (dtype == "bitflag") (if ((masked ?: 0) != 0) 1.0 else 0.0) else (raw ?: 0) * num("scale", 1.0) + num("offset", 0.0))
                }
            }
        }
    }

    /** One frame as served, so a test can tell the app shows served values. */
    class Reading(val rpm: Float, val speedKmh: Float, val boostBar: Float, val batteryVoltage: Float)

    // Live telemetry (job: live OBD telemetry): the simulated engine and what it has served.
    @Volatile var failWith: Int? = null
    @Volatile var failedPolls = 0
    val readings = CopyOnWriteArrayList<Reading>()
    /** Frames served, one engine step each. */
    @Volatile var framesServed = 0
        private set
    private var speedKmh = 0f
    private var battMinV = Float.MAX_VALUE
    private var battMaxV = 0f
    private var pullStartSec = -1f
    private var last0to100Sec = 0f
    private var best0to100Sec = 0f

    // Dongle commands (job: reset peaks, profile, extra PIDs): what it was sent.
    @Volatile var profileId = 2
    @Volatile var peakResets = 0
    @Volatile var pidsMask = 0L
    @Volatile var pidsSeq = 0L
    @Volatile var pids: List<String> = emptyList()
    val console = CopyOnWriteArrayList<String>()

    init {
        route("/api/telemetry") { failWith?.let { failedPolls++; text("dongle error", it) } ?: json(step()) }
        route("/api/reset_peaks") { synchronized(this) { resetPeaks() }; json("""{"ok":true}""") }
        route("/api/profile") { call ->
            call.query["set"]?.toIntOrNull()?.takeIf { it in 0..2 }?.let { profileId = it; log("profile set $it") }
            json("""{"profileId":$profileId}""")
        }
        route("/api/pids") { call ->
            call.query["mask"]?.toLongOrNull()?.let { mask ->
                pidsMask = mask
                pidsSeq = call.query["seq"]?.toLongOrNull() ?: 0L
                pids = call.query["pids"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                log("pids seq $pidsSeq mask $mask: ${pids.joinToString(",")}")
            }
            json(buildJsonObject {
                put("mask", pidsMask); put("seq", pidsSeq); putJsonArray("pids") { pids.forEach { add(it) } }
            }.toString())
        }
        route("/api/console") { text(console.joinToString("\n")) }
    }

    private fun log(line: String) { console.add("[${framesServed * 0.5f}s] $line") }

    private fun resetPeaks() {
        peakResets++
        battMinV = Float.MAX_VALUE
        battMaxV = 0f
        best0to100Sec = 0f
        log("peaks reset")
    }

    /** Advances the engine by one 0.5 s step and answers the frame. */
    @Synchronized
    private fun step(): String {
        val t = framesServed++
        val sec = t * 0.5f
        // Tick 0 cranks; then a 30-step loop: 4 idle, 15 pulling at 8 km/h per step, 3 cruising, 8 braking.
        val phase = if (t == 0) -1 else (t - 1) % 30
        val pulling = phase in 4 until 19
        val braking = phase >= 22
        val before = speedKmh
        speedKmh = when {
            phase < 4 -> 0f
            pulling -> min(120f, speedKmh + 8f)
            braking -> max(0f, speedKmh - 15f)
            else -> speedKmh
        }
        if (pulling && before == 0f) pullStartSec = sec - 0.5f
        if (pullStartSec >= 0f && before < 100f && speedKmh >= 100f) {
            // The moment 100 km/h was crossed, between the two steps.
            last0to100Sec = sec - 0.5f + 0.5f * (100f - before) / (speedKmh - before) - pullStartSec
            best0to100Sec = if (best0to100Sec == 0f) last0to100Sec else min(best0to100Sec, last0to100Sec)
            pullStartSec = -1f
        }
        val gear = if (speedKmh == 0f) 0 else min(6, 1 + (speedKmh / 25f).toInt())
        val rpm = when {
            phase < 0 -> 220f
            speedKmh == 0f -> 820f + 10f * (t % 3)
            else -> 1300f + (speedKmh - (gear - 1) * 25f) * 100f
        }
        val pedal = if (pulling) 85 else if (phase in 19 until 22) 30 else 0
        val boostBar = if (phase < 0) 0f else 0.05f + pedal / 100f * min(1f, rpm / 2800f) * 1.6f
        val torqueNm = if (rpm > 300f) 120f + boostBar * 220f else 0f
        val battery = if (phase < 0) 10.8f else 14.1f + 0.1f * (t % 4)
        battMinV = min(battMinV, battery)
        battMaxV = max(battMaxV, battery)
        readings.add(Reading(rpm, speedKmh, boostBar, battery))
        if (readings.size > 300) readings.removeAt(0)
        return buildJsonObject {
            put("rpm", rpm); put("speedKmh", speedKmh); put("boostBar", boostBar)
            put("version", version)
            put("coolantTempC", min(88f, 20f + sec))
            put("baroKpa", 101); put("mapKpa", 101 + (boostBar * 100).toInt())
            put("torqueNm", torqueNm); put("horsepower", torqueNm * rpm / 7127f)
            put("engineLoadPct", pedal); put("pedalPct", pedal); put("gear", gear)
            put("fuelRateLh", if (rpm > 300f) 0.8f + boostBar * 9f else 0f)
            put("batteryVoltage", battery); put("battMinV", battMinV); put("battMaxV", battMaxV)
            put("last0to100Sec", last0to100Sec); put("best0to100Sec", best0to100Sec)
            put("brakeSwitchOn", braking)
            put("profileId", profileId)
            // Extended readings: reported valid only while the PID selection names them.
            put("oilLevelMm", 62f); put("oilLevelValid", "oil_level" in pids)
            put("injMm3", 4f + pedal * 0.5f); put("injValid", "inj_qty" in pids)
            put("fuelTempC", 30); put("fuelTempValid", "fuel_temp" in pids)
            put("vgtVaneActualPct", 20f + pedal * 0.6f); put("vgtVaneTargetPct", 20f + pedal * 0.6f)
            put("vgtValid", "vgt_act" in pids || "vgt_tgt" in pids)
            put("brakePressKpa", if (braking) 900 else 0); put("brakePressValid", "brake_press" in pids)
            put("ibsBattCurrentA", if (phase < 0) -180f else 12f); put("ibsBattCurrValid", "ibs_curr" in pids)
            put("customPids", customPidValues())
        }.toString()
    }
}
