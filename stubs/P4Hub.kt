package stubs

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Stand-in for the P4 hub (the ESP32-P4 "civic-ai-hub" in the car): an HTTP device on the car's network.
 * - `GET /api/version`, `POST /update`: as every car node ([CarNode]), device "p4_hub".
 * - `GET /api/time?epoch=<unix s>`: sets the hub's clock, kept in [clockEpoch]; answers `{"ok":true,"epoch":N}`.
 * - `GET /api/alerts?since=<id>&limit=<n>`: {alerts:[{id, severity, category, code, title, detail, metric, acked}]},
 *   the [alerts] it holds with an id above `since`, oldest first, at most `limit`.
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

    /** A diagnostic alert the hub raised; ids rise in the order [raise] is called. */
    class Alert(val id: Long, val code: String, val title: String, val severity: String = "WARN",
                val category: String = "ENGINE", val detail: String = "", val metric: String = "", val acked: Boolean = false)

    val alerts = CopyOnWriteArrayList<Alert>()
    private val nextAlertId = AtomicLong(1)

    fun raise(code: String, title: String, severity: String = "WARN") =
        Alert(nextAlertId.getAndIncrement(), code, title, severity).also { alerts += it }

    // Start/stop relay (job: P4 relay status and the start/stop toggle).
    @Volatile var relayPulseCount = 0
    @Volatile var startStopDefeated = false
    @Volatile private var lastPulseMs = 0L

    init {
        route("/api/time") { call ->
            call.query["epoch"]?.toLongOrNull()?.let { clockEpoch = it; json("""{"ok":true,"epoch":$it}""") }
                ?: json("""{"ok":false}""", 400)
        }
        // Diagnostic alerts (JOBS 13; the Diag tab's badge): the alert monitor polls this every 2.5 s
        route("/api/alerts") { call ->
            if (call.path != "/api/alerts") return@route notFound()
            val since = call.query["since"]?.toLongOrNull() ?: 0L
            val rows = alerts.filter { it.id > since }.take(call.query["limit"]?.toIntOrNull() ?: 25)
            json(buildJsonObject { putJsonArray("alerts") { rows.forEach { a -> addJsonObject {
                put("id", a.id); put("severity", a.severity); put("category", a.category); put("code", a.code)
                put("title", a.title); put("detail", a.detail); put("metric", a.metric); put("acked", a.acked)
            } } } }.toString())
        }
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
}
