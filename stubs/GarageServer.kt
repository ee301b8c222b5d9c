package stubs

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Stand-in for the garage server, the home server the app syncs with (its hotspot feed is also what the
 * funnel host and the LAN address serve). Each endpoint is one route; what it holds is in fields.
 * - `GET /hotspots.json`: the GeoJSON FeatureCollection network/HotspotSyncManager parses, built from [hotspots].
 * - `GET /api/network/stats` ({wifi:{ssid, signal_dbm, tx_bitrate_mbps, rx_bitrate_mbps}} from [wifi]),
 *   `GET /api/network/ping`, `GET /api/network/speedtest?size_kb=N` (N KiB, sent in the time [wifi]'s tx rate takes).
 * - `POST /api/fleet/register`: records the device (and the peers it reports) in [devices], its `ack_seqs` in
 *   [acks], its telemetry as the live feed; answers the sync envelope {sync:{profile_seq, profile, peak_reset_seq}}
 *   from the newest set_profile / reset_peaks [commands] for it (target "all" or its name) queued since its last
 *   check-in. `GET /api/fleet/devices`: {devices:{name:{ip, version, online, age_s}}}.
 * - `POST /api/fleet/command` {target, cmd, arg}: queues it in [commands] with the next sequence number; answers
 *   {seq, sync:{profile_seq, peak_reset_seq}}, the newest of each.
 * - `GET /api/sync/status`: {live_telemetry:{age_s, source}, devices:{name:{age_s, online}}, pending_commands:
 *   {target:["cmd#seq"]}} (commands queued since the target's last check-in).
 * - `GET /api/firmware/manifest`: {android_app:{version, version_code, url, notes, sha256, size_bytes}} for
 *   [appRelease], whose APK is in [firmwareFiles]; `GET /firmware/<name>` serves [firmwareFiles]. For the firmware
 *   relay, an entry for each car-node image ([CarNode.image]) in [firmwareFiles], under its device ("p4_hub",
 *   "dongle_s3", "watch_c3"): {version (the image's own), filename, url, sha256 (a wrong one for a name in
 *   [wrongSha]), size_bytes}, with no sha256 or size_bytes for a name in [unhashed].
 * - `POST /api/sd/upload?filename=&vehicle_id=&source=` (a CSV body): keeps the log in [sdLogs] under the next id;
 *   answers {sample_count (its data rows), recovered_pulls (times its speed_kmh column reaches 100), recovered_trip_id
 *   (the id)}. `GET /api/sd/logs?limit=N`: {logs:[{id, filename, csv_bytes}]}, newest first; `GET /api/sd/logs/{id}/csv`.
 * - `POST /api/custom_pids` {action:"add", rule} (replacing the rule of that key) or {action:"remove", key}: changes
 *   [customPids], raising [customPidsSeq]; answers {custom_pids:[rule], custom_pids_seq}.
 * - `POST /api/pids/config` {action:"set", pids:[…]}: enables the PIDs of [pidCatalogue] among them, raising [pidsSeq];
 *   answers {pids_seq, did_mask (a bit per enabled PID, by its place in the catalogue), enabled_pids}.
 * - `POST /api/telemetry`: a telemetry sample the app forwards; counted in [telemetryPosts], the last kept in [lastTelemetry].
 * - `GET /api/anomalies/recent?since_id=&limit=`: {anomalies:[{id, source, severity, category, code, title, detail,
 *   metric, timestamp, freeze_frame, acknowledged}]}, the first `limit` of [anomalies] after `since_id`, newest
 *   first. `POST /api/anomalies` {anomalies:[{source, event_id, severity, category, code, title, detail,
 *   metric, freeze_frame}]} stores those whose code isn't muted, answers {inserted}. `POST /api/anomalies/ack` and
 *   `/api/anomalies/dismiss` (removes) act on `?anomaly_id=`, on every anomaly of `?code=` (with `mute_sec`, that
 *   code is muted for so long), or on all; each answers the count.
 * - `POST /api/diag/bundle`: keeps the diagnostics bundle in [bundles] as diag_<vehicle_id>_<n>.json; answers {filename}.
 * Setting [failWith] makes every endpoint answer that HTTP status instead.
 */
class GarageServer : StubServer() {
    /** A mobile-camera site as the server keeps it. */
    class Hotspot(
        val id: String, val road: String, val lat: Double, val lon: Double, val speedLimit: Int = 30,
        val tier: String = "APPROVED_SITE", val riskScore: Int = 1, val deployments: Int = 0, val notes: String = ""
    )

    val hotspots = CopyOnWriteArrayList<Hotspot>()
    @Volatile var failWith: Int? = null

    val hotspotsUrl: String get() = "$url/hotspots.json"

    init {
        serve("/hotspots.json") { json(hotspotFeatures()) }
        // Server link (JOBS 14): link stats, ping, speed test
        serve("/api/network/stats") { json(buildJsonObject { putJsonObject("wifi") {
            put("ssid", wifi.ssid); put("signal_dbm", wifi.signalDbm)
            put("tx_bitrate_mbps", wifi.txMbps); put("rx_bitrate_mbps", wifi.rxMbps)
        } }.toString()) }
        serve("/api/network/ping") { text("pong") }
        serve("/api/network/speedtest") { call ->
            val bytes = ByteArray((call.query["size_kb"]?.toIntOrNull() ?: 512) * 1024)
            Thread.sleep((bytes.size * 8 / (wifi.txMbps * 1000)).toLong())
            Reply(200, bytes, "application/octet-stream")
        }
        // Fleet check-in, commands and sync status (JOBS 14)
        serve("/api/fleet/register") { call -> json(checkIn(Json.parseToJsonElement(call.text).jsonObject)) }
        serve("/api/fleet/devices") { json(buildJsonObject { putJsonObject("devices") { devices.values.forEach { d ->
            putJsonObject(d.name) { put("ip", d.ip); put("version", d.version); put("online", d.isOnline()); put("age_s", d.ageS()) }
        } } }.toString()) }
        serve("/api/fleet/command") { call -> json(command(Json.parseToJsonElement(call.text).jsonObject)) }
        serve("/api/sync/status") { json(syncStatus()) }
        // App update (JOBS 15) and firmware relay (JOBS 17): the firmware manifest and the files it names
        serve("/api/firmware/manifest") { json(manifest()) }
        serve("/firmware/") { call -> firmwareFiles[call.path.removePrefix("/firmware/")]?.let { Reply(200, it, "application/octet-stream") } ?: notFound() }
        // SD logs (JOBS 18): uploads kept, listed and served
        serve("/api/sd/upload") { call -> json(upload(call)) }
        serve("/api/sd/logs") { call -> sdLogsAnswer(call) }
        // Custom CAN PID rules (JOBS 20)
        serve("/api/custom_pids") { call -> json(changeCustomPids(Json.parseToJsonElement(call.text).jsonObject)) }
        serve("/api/pids/config") { call -> json(setExtraPids(Json.parseToJsonElement(call.text).jsonObject)) }
        // Garage telemetry forwarding (part 4).
        serve("/api/telemetry") { call ->
            if (call.method != "POST") return@serve text("POST only", 405)
            lastTelemetry = Json.parseToJsonElement(call.text).jsonObject
            json("""{"received":${telemetryPosts.incrementAndGet()}}""")
        }
        // Diagnostic alerts (JOBS 13) and the diagnostics push (JOBS 19): anomalies and bundles
        serve("/api/anomalies") { call -> if (call.method == "POST") json(insertAnomalies(Json.parseToJsonElement(call.text).jsonObject)) else notFound() }
        serve("/api/anomalies/recent") { call -> json(recentAnomalies(call.query["since_id"]?.toLongOrNull() ?: 0L, call.query["limit"]?.toIntOrNull() ?: 25)) }
        serve("/api/anomalies/ack") { call -> anomalyAction(call) { hit -> hit.forEach { it.acknowledged = true } } }
        serve("/api/anomalies/dismiss") { call -> anomalyAction(call) { hit -> anomalies.removeAll(hit.toSet()) } }
        serve("/api/diag/bundle") { call ->
            if (call.method != "POST") return@serve text("POST only", 405)
            val bundle = Json.parseToJsonElement(call.text).jsonObject
            val name = "diag_${bundle.str("vehicle_id").ifEmpty { "vehicle" }.replace(Regex("[^A-Za-z0-9]+"), "_")}_${bundles.size + 1}.json"
            bundles[name] = bundle
            json(buildJsonObject { put("filename", name) }.toString())
        }
    }

    /** The garage server's Wi-Fi link as it reports it. */
    class Wifi(val ssid: String, val signalDbm: Int, val txMbps: Double, val rxMbps: Double)
    @Volatile var wifi = Wifi("garage-wifi", -48, 120.0, 96.0)

    /** A fleet device as last seen: at its own check-in, or as a peer the phone reported. */
    class Device(val name: String, val ip: String, val version: Long, val online: Boolean, val seenMs: Long, val pulledSeq: Long) {
        fun ageS() = (System.currentTimeMillis() - seenMs) / 1000
        fun isOnline() = online && ageS() <= 60
    }
    class Command(val seq: Long, val target: String, val cmd: String, val arg: String)
    val devices = ConcurrentHashMap<String, Device>()
    val acks = ConcurrentHashMap<String, MutableSet<Long>>()
    val commands = CopyOnWriteArrayList<Command>()
    private val nextSeq = AtomicLong()
    /** (source, epoch ms) of the last live telemetry received. */
    @Volatile var liveTelemetry: Pair<String, Long>? = null

    private fun JsonObject.str(key: String) = (get(key) as? JsonPrimitive)?.content.orEmpty()
    private fun JsonObject.long(key: String) = (get(key) as? JsonPrimitive)?.longOrNull ?: 0L

    /** Queues a fleet command, as a POST to /api/fleet/command does. */
    fun command(target: String, cmd: String, arg: String = ""): Command =
        Command(nextSeq.incrementAndGet(), target, cmd, arg).also { commands.add(it) }

    private fun command(body: JsonObject): String {
        val c = command(body.str("target"), body.str("cmd"), body.str("arg"))
        return buildJsonObject {
            put("seq", c.seq)
            putJsonObject("sync") {
                put("profile_seq", commands.lastOrNull { it.cmd == "set_profile" }?.seq ?: 0)
                put("peak_reset_seq", commands.lastOrNull { it.cmd == "reset_peaks" }?.seq ?: 0)
            }
        }.toString()
    }

    private fun checkIn(body: JsonObject): String {
        val name = body.str("device")
        val now = System.currentTimeMillis()
        val pulled = devices[name]?.pulledSeq ?: 0L
        devices[name] = Device(name, body.str("ip"), body.long("version"), (body["online"] as? JsonPrimitive)?.booleanOrNull ?: true, now, nextSeq.get())
        body["ack_seqs"]?.jsonArray?.forEach { acks.getOrPut(name) { ConcurrentHashMap.newKeySet() }.add(it.jsonPrimitive.content.toLong()) }
        (body["peers"] as? JsonObject)?.forEach { (peer, p) ->
            val o = p.jsonObject
            devices[peer] = Device(peer, o.str("ip"), o.long("version"), (o["online"] as? JsonPrimitive)?.booleanOrNull ?: true, now, devices[peer]?.pulledSeq ?: 0L)
        }
        if (body["telemetry"] is JsonObject) liveTelemetry = name to now
        val due = commands.filter { it.seq > pulled && (it.target == "all" || it.target == name) }
        val profile = due.lastOrNull { it.cmd == "set_profile" }
        val peaks = due.lastOrNull { it.cmd == "reset_peaks" }
        return buildJsonObject {
            putJsonObject("sync") {
                profile?.let { put("profile_seq", it.seq); put("profile", it.arg) }
                peaks?.let { put("peak_reset_seq", it.seq) }
            }
        }.toString()
    }

    private fun pending(): Map<String, List<Command>> = commands.flatMap { c ->
        (if (c.target == "all") devices.keys.toList() else listOf(c.target)).filter { c.seq > (devices[it]?.pulledSeq ?: 0L) }.map { it to c }
    }.groupBy({ it.first }, { it.second })

    private fun syncStatus(): String = buildJsonObject {
        putJsonObject("live_telemetry") {
            val live = liveTelemetry
            put("age_s", live?.let { (System.currentTimeMillis() - it.second) / 1000 })
            live?.let { put("source", it.first) }
        }
        putJsonObject("devices") { devices.values.forEach { d -> putJsonObject(d.name) { put("age_s", d.ageS()); put("online", d.isOnline()) } } }
        putJsonObject("pending_commands") { pending().forEach { (t, cs) -> putJsonArray(t) { cs.forEach { add("${it.cmd}#${it.seq}") } } } }
    }.toString()

    /** The app release the manifest offers; its APK is [firmwareFiles]`[apkName]`. */
    class AppRelease(val version: String, val versionCode: Long, val apkName: String, val notes: String = "")
    @Volatile var appRelease: AppRelease? = null
    /** Files served under /firmware/, by name. */
    val firmwareFiles = ConcurrentHashMap<String, ByteArray>()
    /** Names of files whose manifest entry gives a wrong SHA-256 (firmware relay). */
    val wrongSha: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Names of files whose manifest entry gives no SHA-256 or size (firmware relay). */
    val unhashed: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun manifest(): String = buildJsonObject {
        appRelease?.let { app ->
            val apk = firmwareFiles[app.apkName] ?: ByteArray(0)
            putJsonObject("android_app") {
                put("version", app.version); put("version_code", app.versionCode); put("url", "/firmware/${app.apkName}")
                put("notes", app.notes); put("sha256", sha256(apk)); put("size_bytes", apk.size)
            }
        }
        // Firmware relay (JOBS 17): the car-node images held
        firmwareFiles.forEach { (name, bytes) ->
            val (device, version) = CarNode.header(bytes) ?: return@forEach
            putJsonObject(device) {
                put("version", version); put("filename", name); put("url", "/firmware/$name")
                if (name !in unhashed) { put("sha256", if (name in wrongSha) "0".repeat(64) else sha256(bytes)); put("size_bytes", bytes.size) }
            }
        }
    }.toString()

    // SD logs (JOBS 18): the logs uploaded, oldest first; a log's id is its trip number.
    class SdLog(val id: Int, val filename: String, val vehicleId: String, val source: String, val csv: String) {
        val rows: List<Map<String, String>> = csv.lines().filter { it.isNotBlank() }.let { lines ->
            val header = lines.firstOrNull()?.split(',')?.map { it.trim() }.orEmpty()
            lines.drop(1).map { header.zip(it.split(',').map { v -> v.trim() }).toMap() }
        }
        val pulls: Int get() = rows.mapNotNull { it["speed_kmh"]?.toDoubleOrNull() }.zipWithNext().count { (a, b) -> a < 100 && b >= 100 }
    }
    val sdLogs = CopyOnWriteArrayList<SdLog>()

    @Synchronized
    private fun upload(call: Call): String {
        val log = SdLog(sdLogs.size + 1, call.query["filename"].orEmpty(), call.query["vehicle_id"].orEmpty(), call.query["source"].orEmpty(), call.text)
        sdLogs.add(log)
        return """{"sample_count":${log.rows.size},"recovered_pulls":${log.pulls},"recovered_trip_id":${log.id}}"""
    }

    private fun sdLogsAnswer(call: Call): Reply {
        val id = call.path.removePrefix("/api/sd/logs").trim('/').removeSuffix("/csv")
        if (id.isNotEmpty()) return sdLogs.firstOrNull { it.id.toString() == id }?.let { Reply(200, it.csv.toByteArray(), "text/csv") } ?: notFound()
        return json(buildJsonObject { putJsonArray("logs") {
            sdLogs.reversed().take(call.query["limit"]?.toIntOrNull() ?: sdLogs.size).forEach { log ->
                addJsonObject { put("id", log.id); put("filename", log.filename); put("csv_bytes", log.csv.toByteArray().size) }
            }
        } }.toString())
    }

    // Custom CAN PID rules (JOBS 20): the rule list, and its sequence raised by each change.
    val customPids = CopyOnWriteArrayList<JsonObject>()
    @Volatile var customPidsSeq = 0L

    @Synchronized
    private fun changeCustomPids(body: JsonObject): String {
        val rule = body["rule"] as? JsonObject
        val key = (rule ?: body).str("key")
        customPids.removeAll { it.str("key") == key }
        if (body.str("action") == "add" && rule != null) customPids.add(rule)
        customPidsSeq++
        return buildJsonObject { putJsonArray("custom_pids") { customPids.forEach { add(it) } }; put("custom_pids_seq", customPidsSeq) }.toString()
    }

    // Extra PIDs for Android Auto (JOBS 10): the PIDs the fleet enables, each known one a bit of the dongle's DID mask.
    val pidCatalogue = listOf(
        "oil_temp", "oil_level", "oil_pressure", "fuel_rail", "egt", "iat", "maf", "true_map", "vgt_act", "vgt_tgt", "engine_load",
        "pedal", "dpf_dp", "gear", "fuel_rate", "uk_mpg", "inj_qty", "fuel_temp", "brake_press", "ibs_curr", "start_stop", "dtc"
    )
    @Volatile var enabledPids: List<String> = emptyList()
    @Volatile var pidsSeq = 0L

    @Synchronized
    private fun setExtraPids(body: JsonObject): String {
        enabledPids = body["pids"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty().filter { it in pidCatalogue }
        pidsSeq++
        val mask = enabledPids.fold(0L) { m, pid -> m or (1L shl pidCatalogue.indexOf(pid)) }
        return buildJsonObject { put("pids_seq", pidsSeq); put("did_mask", mask); putJsonArray("enabled_pids") { enabledPids.forEach { add(it) } } }.toString()
    }

    // Garage telemetry forwarding (part 4): the samples posted.
    val telemetryPosts = AtomicInteger()
    @Volatile var lastTelemetry: JsonObject? = null

    // Diagnostic alerts (JOBS 13) and the diagnostics push (JOBS 19): the anomalies held, muted codes, bundles kept.
    class Anomaly(
        val id: Long, val source: String, val severity: String, val category: String, val code: String, val title: String,
        val detail: String, val metric: String, val timestamp: String, val freezeFrame: JsonObject, val eventId: Long = 0, @Volatile var acknowledged: Boolean = false
    )
    val anomalies = CopyOnWriteArrayList<Anomaly>()
    /** Muted codes and the epoch ms their mute ends. */
    val mutedUntil = ConcurrentHashMap<String, Long>()
    /** Diagnostic bundles by the file name they were given. */
    val bundles = ConcurrentHashMap<String, JsonObject>()
    private val nextAnomalyId = AtomicLong()

    /** Stores an anomaly, as a report from a fleet device does; null while its code is muted. */
    fun addAnomaly(
        code: String, title: String, source: String = "server", severity: String = "WARN", category: String = "ENGINE",
        detail: String = "", metric: String = "", freezeFrame: JsonObject = JsonObject(emptyMap()), eventId: Long = 0
    ): Anomaly? {
        if (System.currentTimeMillis() < (mutedUntil[code.uppercase()] ?: 0L)) return null
        return Anomaly(nextAnomalyId.incrementAndGet(), source, severity, category, code, title, detail, metric,
            java.time.Instant.now().toString(), freezeFrame, eventId).also { anomalies.add(it) }
    }

    private fun insertAnomalies(body: JsonObject): String {
        val inserted = body["anomalies"]?.jsonArray.orEmpty().mapNotNull {
            val a = it.jsonObject
            addAnomaly(a.str("code"), a.str("title"), a.str("source").ifEmpty { "server" }, a.str("severity").ifEmpty { "WARN" },
                a.str("category").ifEmpty { "ENGINE" }, a.str("detail"), a.str("metric"),
                a["freeze_frame"] as? JsonObject ?: JsonObject(emptyMap()), a.long("event_id"))
        }
        return """{"inserted":${inserted.size}}"""
    }

    /** The first [limit] anomalies after [sinceId], newest first. */
    private fun recentAnomalies(sinceId: Long, limit: Int): String = buildJsonObject {
        putJsonArray("anomalies") {
            anomalies.filter { it.id > sinceId }.sortedBy { it.id }.take(limit).reversed().forEach { a ->
                addJsonObject {
                    put("id", a.id); put("source", a.source); put("severity", a.severity); put("category", a.category)
                    put("code", a.code); put("title", a.title); put("detail", a.detail); put("metric", a.metric)
                    put("timestamp", a.timestamp); put("freeze_frame", a.freezeFrame); put("acknowledged", a.acknowledged)
                }
            }
        }
    }.toString()

    /** Applies [change] to the anomalies `anomaly_id` or `code` names (neither: all); `mute_sec` mutes the code. */
    private fun anomalyAction(call: Call, change: (List<Anomaly>) -> Unit): Reply {
        if (call.method != "POST") return text("POST only", 405)
        val id = call.query["anomaly_id"]?.toLongOrNull()
        val code = call.query["code"]?.uppercase()
        val hit = anomalies.filter { (id == null && code == null) || it.id == id || it.code.uppercase() == code }
        if (code != null) call.query["mute_sec"]?.toLongOrNull()?.let { mutedUntil[code] = System.currentTimeMillis() + it * 1000 }
        change(hit)
        return json("""{"ok":true,"count":${hit.size}}""")
    }

    /** [route], answering [failWith] while it is set. */
    private fun serve(prefix: String, handler: (Call) -> Reply) =
        route(prefix) { call -> failWith?.let { text("garage server error", it) } ?: handler(call) }

    private fun hotspotFeatures(): String = buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            hotspots.forEach { h ->
                addJsonObject {
                    put("type", "Feature")
                    putJsonObject("geometry") {
                        put("type", "Point")
                        putJsonArray("coordinates") { add(h.lon); add(h.lat) }
                    }
                    putJsonObject("properties") {
                        put("id", h.id); put("road", h.road); put("speed_limit", h.speedLimit); put("tier", h.tier)
                        put("risk_score", h.riskScore); put("deployments", h.deployments); put("notes", h.notes)
                    }
                }
            }
        }
    }.toString()
}
