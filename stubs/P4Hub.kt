package stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Stand-in for the P4 hub (the ESP32-P4 "civic-ai-hub" in the car): an HTTP device on the car's network.
 * - `GET /api/version`, `POST /update`: as every car node ([CarNode]), device "p4_hub".
 * - `GET /api/time?epoch=<unix s>`: sets the hub's clock, kept in [clockEpoch]; answers `{"ok":true,"epoch":N}`.
 * - `GET /api/alerts?since=<id>&limit=<n>`: {alerts:[{id, severity, category, code, title, detail, metric,
 *   freezeFrame, acked}]}, the first `limit` of [alerts] with a higher id than `since`, newest first. The hub
 *   raises an alert with [raise]; one whose code is muted is dropped.
 * - `GET /api/alerts/test`: raises a test alert ("P4 Test Alert", code TEST_ALERT); answers {ok, id}.
 * - `POST /api/alerts/ack?id=` (no id: all) marks alerts acknowledged; `POST /api/alerts/clear?id=` (no id: all)
 *   removes them (an `id` it doesn't hold is 404); `POST /api/alerts/dismiss?id=&code=&mute_sec=` removes the
 *   alert and every alert of `code`, and mutes their codes for `mute_sec` (neither id nor code: all). Each answers
 *   the count it changed.
 * - `GET /api/state` ({alerts, unacked, last_alert_id, trip_km}), `GET /api/trip` ([trip]), `GET /api/pulls`
 *   ({pulls:[…]} from [pulls]), `GET /api/server/sync` ({connected: [serverConnected]}): what a diagnostics
 *   push reads.
 * - `GET /api/sd/logs`: the logs on its SD card ([sdLogs]), [{name, path, size, active, mtime}];
 *   `GET /download?file=<path>`: that log's CSV.
 * - `GET /api/gpio/status`: the start/stop relay: `relay_active` for 300 ms after a pulse, `relay_pulse_count`,
 *   `relay_last_reason`, and the car's start/stop state it holds (`ss_defeated`, `relay_activated`,
 *   `ss_override_active`, and as read on the CAN bus `can_ss_valid`/`can_ss_off`).
 * - `GET /api/startstop`: pulses the relay, which presses the car's start/stop button: the state toggles and the
 *   count rises; answers `relay_pulse_count` and `relay_last_reason`.
 */
class P4Hub(version: Int = 1) : CarNode("p4_hub", version) {
    // Clock sync (hub status)
    @Volatile var clockEpoch: Long? = null

    // Start/stop relay (job: P4 relay status and the start/stop toggle).
    @Volatile var relayPulseCount = 0
    @Volatile var startStopDefeated = false
    @Volatile private var lastPulseMs = 0L

    init {
        route("/api/time") { call ->
            call.query["epoch"]?.toLongOrNull()?.let { clockEpoch = it; json("""{"ok":true,"epoch":$it}""") }
                ?: json("""{"ok":false}""", 400)
        }
        // Diagnostic alerts (JOBS 13)
        route("/api/alerts") { call -> json(alertList(call.query["since"]?.toLongOrNull() ?: 0L, call.query["limit"]?.toIntOrNull() ?: 50)) }
        route("/api/alerts/test") { json("""{"ok":true,"id":${raise("TEST_ALERT", "P4 Test Alert", category = "SYSTEM", detail = "Test requested by the app").id}}""") }
        route("/api/alerts/ack") { call -> alertAction(call) { list -> list.forEach { it.acked = true } } }
        route("/api/alerts/clear") { call -> alertAction(call) { list -> alerts.removeAll(list.toSet()) } }
        route("/api/alerts/dismiss") { call -> dismiss(call) }
        // State a diagnostics push reads (JOBS 19)
        route("/api/state") { json(state()) }
        route("/api/trip") { json(buildJsonObject { trip.forEach { (k, v) -> put(k, v) } }.toString()) }
        route("/api/pulls") { json(buildJsonObject { putJsonArray("pulls") { pulls.forEach { p -> addJsonObject { p.forEach { (k, v) -> put(k, v) } } } } }.toString()) }
        route("/api/server/sync") { json("""{"connected":$serverConnected}""") }
        // Start/stop relay (JOBS 10): its status and the pulse
        route("/api/gpio/status") { json(relayStatus()) }
        route("/api/startstop") { json(pulseRelay()) }
    }

    // SD logs (JOBS 18): the CSV logs on the hub's SD card.
    class SdLog(val name: String, val csv: String, val mtime: Long, val active: Boolean = false) {
        val path get() = "/sdcard/logs/$name"
    }
    val sdLogs = CopyOnWriteArrayList<SdLog>()

    init {
        route("/api/sd/logs") {
            json(buildJsonArray { sdLogs.forEach { log -> addJsonObject {
                put("name", log.name); put("path", log.path); put("size", log.csv.toByteArray().size)
                put("active", log.active); put("mtime", log.mtime)
            } } }.toString())
        }
        route("/download") { call -> sdLogs.firstOrNull { it.path == call.query["file"] }?.let { Reply(200, it.csv.toByteArray(), "text/csv") } ?: notFound() }
    }

    private fun relayReason() = if (relayPulseCount == 0) "Idle" else if (startStopDefeated) "Manual: start/stop off" else "Manual: start/stop on"

    @Synchronized
    private fun pulseRelay(): String {
        relayPulseCount++
        startStopDefeated = !startStopDefeated
        lastPulseMs = System.currentTimeMillis()
        return """{"relay_pulse_count":$relayPulseCount,"relay_last_reason":"${relayReason()}"}"""
    }

    @Synchronized
    private fun relayStatus(): String =
        """{"relay_active":${System.currentTimeMillis() - lastPulseMs < 300},"relay_pulse_count":$relayPulseCount,""" +
            """"ss_defeated":$startStopDefeated,"relay_activated":$startStopDefeated,"relay_last_reason":"${relayReason()}",""" +
            """"ss_override_active":$startStopDefeated,"can_ss_valid":true,"can_ss_off":$startStopDefeated}"""

    // Diagnostic alerts (JOBS 13): what the hub raised and what the app did with them.
    class Alert(
        val id: Long, val code: String, val title: String, val severity: String, val category: String,
        val detail: String, val metric: String, val freezeFrame: Map<String, Number>, @Volatile var acked: Boolean = false
    )
    val alerts = CopyOnWriteArrayList<Alert>()
    /** Muted codes and the epoch ms their mute ends. */
    val mutedUntil = ConcurrentHashMap<String, Long>()
    private val nextAlertId = AtomicLong()

    /** Raises an alert as the hub's monitor does; while its code is muted the hub drops it (it isn't held). */
    fun raise(
        code: String, title: String, severity: String = "WARN", category: String = "ENGINE", detail: String = "",
        metric: String = "", freezeFrame: Map<String, Number> = emptyMap()
    ): Alert = Alert(nextAlertId.incrementAndGet(), code, title, severity, category, detail, metric, freezeFrame).also {
        if (System.currentTimeMillis() >= (mutedUntil[code.uppercase()] ?: 0L)) alerts.add(it)
    }

    private fun alertList(since: Long, limit: Int) = buildJsonObject {
        putJsonArray("alerts") {
            alerts.filter { it.id > since }.sortedBy { it.id }.take(limit).reversed().forEach { a ->
                addJsonObject {
                    put("id", a.id); put("severity", a.severity); put("category", a.category); put("code", a.code)
                    put("title", a.title); put("detail", a.detail); put("metric", a.metric); put("acked", a.acked)
                    put("freezeFrame", JsonObject(a.freezeFrame.mapValues { (_, v) -> JsonPrimitive(v) }))
                }
            }
        }
    }.toString()

    /** Applies [change] to the alert `id` names, or to all without one. */
    private fun alertAction(call: Call, change: (List<Alert>) -> Unit): Reply {
        if (call.method != "POST") return text("POST only", 405)
        val id = call.query["id"]?.toLongOrNull()
        val hit = alerts.filter { id == null || it.id == id }
        if (id != null && hit.isEmpty()) return notFound()
        change(hit)
        return json("""{"ok":true,"count":${hit.size}}""")
    }

    private fun dismiss(call: Call): Reply {
        if (call.method != "POST") return text("POST only", 405)
        val id = call.query["id"]?.toLongOrNull()
        val code = call.query["code"]?.uppercase()
        val until = System.currentTimeMillis() + (call.query["mute_sec"]?.toLongOrNull() ?: 0L) * 1000
        val hit = alerts.filter { (id == null && code == null) || it.id == id || it.code.uppercase() == code }
        (hit.map { it.code.uppercase() } + listOfNotNull(code)).forEach { mutedUntil[it] = until }
        alerts.removeAll(hit.toSet())
        return json("""{"ok":true,"count":${hit.size}}""")
    }

    // State a diagnostics push reads (JOBS 19): the trip, the logged pulls and the hub's own server link.
    val trip = ConcurrentHashMap<String, Double>(mapOf("distance_km" to 0.0, "max_speed_kmh" to 0.0, "duration_s" to 0.0))
    val pulls = CopyOnWriteArrayList<Map<String, Double>>()
    @Volatile var serverConnected = true

    private fun state() = buildJsonObject {
        put("alerts", alerts.size); put("unacked", alerts.count { !it.acked })
        put("last_alert_id", alerts.maxOfOrNull { it.id } ?: 0L); put("trip_km", trip["distance_km"])
    }.toString()
}
