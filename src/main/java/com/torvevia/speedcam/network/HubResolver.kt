/*
 * Finds the P4 hub and the dongle over HTTP and publishes their status, together with the server
 * link, as one StateFlow snapshot. The dongle is resolved by probing an ordered set of candidate
 * hosts. The candidates come from the cloud snapshot, the telemetry and relay caches, and fixed
 * local names. The first host that accepts a TCP connect and answers a verification GET wins.
 * refreshDevices runs the P4 and dongle probes concurrently while it reads the server link. Each
 * probe falls back from a local URL to the cloud snapshot, then to cached versions. Resolving a P4
 * URL also pushes the phone clock to the hub once, guarded by an object-level flag.
 */
package com.torvevia.speedcam.network

import com.torvevia.speedcam.service.TelemetryManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

object HubResolver {
    /**
     * Only syncP4ClockOnceIfNeeded and refreshDevices write this state; refreshDevices replaces it
     * whole.
     */
    private val _state = MutableStateFlow(HubDevicesState())
    val state: StateFlow<HubDevicesState> = _state.asStateFlow()

    /**
     * Set to true only after a successful /api/time GET, and never cleared here, so later sync
     * calls return true without any network traffic.
     */
    private val clockSyncedThisSession = AtomicBoolean(false)

    /**
     * The result of the clock sync is ignored, so a failed sync never changes the URL returned.
     */
    suspend fun resolveP4Url(includeSubnetScan: Boolean = true): String? = withContext(Dispatchers.IO) {
        val url = FirmwareRelayManager.resolveP4BaseUrl(includeSubnetScan)
        if (url != null) {
            syncP4ClockOnceIfNeeded(url)
        }
        return@withContext url
    }

    suspend fun resolveDongleUrl(): String? = withContext(Dispatchers.IO) {
        // With p4HubHost set, the dongle is reached at esp32DongleHost alone.
        val pinnedHost = FirmwareRelayManager.pinnedHostSettings()?.esp32DongleHost
        // With no pinned host and no local interface, this returns null before any network call,
        // including the cloud fetch.
        if (pinnedHost == null && !ServerLinkManager.hasLocalHotspotOrWifiInterface()) {
            return@withContext null // Skip local scanning without a local hotspot or Wi-Fi interface
        }

        val deviceName = "dongle_s3"
        // A Kotlin mutable set keeps insertion order and drops duplicates, so the order of the
        // adds below is the probe order. An IP reported by both the cloud and telemetry is probed
        // only once.
        val candidates = mutableSetOf<String>()

        // 1. Cloud Snapshot
        try {
            // A failed cloud fetch is swallowed and discovery carries on with the local sources.
            val snapshot = ServerLinkManager.fetchFleetDeviceSnapshotFromServer()
            val cloudDevice = snapshot[deviceName]
            cloudDevice?.ip?.let {
                val t = it.trim()
                if (t.isNotBlank() && t != "0.0.0.0") {
                    candidates.add(t)
                }
            }
        } catch (_: Exception) {}

        // 2. Telemetry / Relay Cache fallback
        val telIp = TelemetryManager.telemetryState.value.dongleIp.trim()
        if (telIp.isNotBlank() && telIp != "0.0.0.0") {
            candidates.add(telIp)
        }
        val relayIp = FirmwareRelayManager.relayState.value.carDongleIp.trim()
        if (relayIp.isNotBlank() && relayIp != "0.0.0.0") {
            candidates.add(relayIp)
        }

        // 3. Local Discovery / Defaults (mDNS)
        candidates.add("192.168.50.10")
        // Only an IPv4 result of the lookup is added. The lookup is skipped when a host is pinned,
        // because the pinned host then replaces the whole candidate set.
        if (pinnedHost == null) try {
            val addr = java.net.InetAddress.getByName("civic-obd.local")
            if (addr is java.net.Inet4Address && addr.hostAddress?.isNotBlank() == true) {
                candidates.add(addr.hostAddress!!)
            }
        } catch (_: Exception) {}
        
        candidates.add("civic-obd.local")
        candidates.add("obd-dongle.local")
        candidates.add("192.168.4.1")

        // A pinned host is tried alone, with no fallback to the candidates. A blank pinned host
        // filters to an empty list, so the loop never runs and the method returns null.
        for (host in pinnedHost?.let { listOf(it).filter { h -> h.isNotBlank() } } ?: candidates) {
            val base = if (host.startsWith("http")) host.trimEnd('/') else "http://$host"
            val hostRaw = base.removePrefix("http://").removePrefix("https://").substringBefore('/')
            
            // 4. Quick Reachability Check (TCP Port 80 check)
            if (!isPort80Open(hostRaw, timeoutMs = 350)) {
                continue
            }
            
            // 5. Verify Endpoint
            // Check /api/version first
            val json = httpGet("$base/api/version", timeoutMs = 950)
            if (json != null) {
                try {
                    val obj = JSONObject(json)
                    val dev = obj.optString("device", "")
                    // Any JSON body carrying a "version" key is accepted, whatever its "device"
                    // field says.
                    if (dev.contains("dongle", ignoreCase = true) || obj.has("version")) {
                        return@withContext base
                    }
                } catch (_: Exception) {
                    // A 2xx body that is not valid JSON still counts as a match.
                    return@withContext base
                }
            }
            // Fallback: verify /api/telemetry
            val jsonTel = httpGet("$base/api/telemetry", timeoutMs = 950)
            // A plain substring check on the raw body, so any 2xx body that mentions rpm or boost
            // matches.
            if (jsonTel != null && (jsonTel.contains("rpm", ignoreCase = true) || jsonTel.contains("boost", ignoreCase = true))) {
                return@withContext base
            }
        }
        return@withContext null
    }

    suspend fun syncP4ClockOnceIfNeeded(p4BaseUrl: String): Boolean = withContext(Dispatchers.IO) {
        if (clockSyncedThisSession.get()) return@withContext true

        val epoch = System.currentTimeMillis() / 1000L
        // A clock at or below this epoch is treated as unset. Returning false without setting the
        // flag lets a later call retry.
        if (epoch <= 1700000000L) {
            return@withContext false
        }

        val url = "${p4BaseUrl.trimEnd('/')}/api/time?epoch=$epoch"
        val response = httpGet(url, timeoutMs = 1500)
        // Any 2xx response counts as synced; the body is ignored.
        if (response != null) {
            clockSyncedThisSession.set(true)
            _state.value = _state.value.copy(clockSynced = true)
            return@withContext true
        }
        return@withContext false
    }

    suspend fun refreshDevices(includeSubnetScan: Boolean = false): HubDevicesState = withContext(Dispatchers.IO) {
        // Publishing scanning = true before the probes lets observers show progress while they
        // run.
        _state.value = _state.value.copy(scanning = true)

        val result = coroutineScope {
            val p4Deferred = async { probeP4Status(includeSubnetScan) }
            val dongleDeferred = async { probeDongleStatus() }

            // This runs while both async probes are in flight. coroutineScope returns only after
            // both finish, and an exception in either one cancels the other and propagates.
            val serverStatus = resolveServerStatus()
            val p4Status = p4Deferred.await()
            val dongleStatus = dongleDeferred.await()

            // clockSynced is read from the flag after the probes, so a sync done during
            // probeP4Status shows up in this snapshot.
            HubDevicesState(
                p4 = p4Status,
                dongle = dongleStatus,
                server = serverStatus,
                scanning = false,
                clockSynced = clockSyncedThisSession.get()
            )
        }
        
        _state.value = result
        return@withContext result
    }

    private suspend fun probeP4Status(includeSubnetScan: Boolean): HubDeviceStatus {
        val baseUrl = FirmwareRelayManager.resolveP4BaseUrl(includeSubnetScan)
        if (baseUrl != null) {
            syncP4ClockOnceIfNeeded(baseUrl)
            val versionJson = httpGet("$baseUrl/api/version", timeoutMs = 1100)
            val data = versionJson?.let { parseJsonSafe(it) }
            // optInt gives 0 when the key is missing, so the cached version is used only when the
            // fetch or the parse failed. For example, a body of {} yields version 0, not the
            // cached value.
            val version = data?.optInt("version", 0) ?: FirmwareRelayManager.relayState.value.carP4Version
            var label = baseUrl.removePrefix("http://").removePrefix("https://")
            if (version > 0) label = "v$version • $label"
            return HubDeviceStatus(baseUrl, true, version, label)
        }

        // Each probe fetches the fleet snapshot separately, so a full refresh can make several
        // snapshot requests.
        val p4Cloud = try {
            val snapshot = ServerLinkManager.fetchFleetDeviceSnapshotFromServer()
            snapshot["p4_hub"]
        } catch (_: Exception) {
            null
        }
        if (p4Cloud != null && p4Cloud.online) {
            return HubDeviceStatus(
                baseUrl = null,
                online = true,
                version = p4Cloud.version,
                detail = if (p4Cloud.version > 0) "Cloud Online • v${p4Cloud.version} (Mobile Sync)" else "Cloud Online (Mobile Sync)"
            )
        }
        val cached = FirmwareRelayManager.relayState.value.carP4Version
        // The offline status still reports the last cached P4 version.
        return HubDeviceStatus(null, false, cached, "Mobile Sync active (no local hotspot)")
    }

    private suspend fun probeDongleStatus(): HubDeviceStatus {
        val baseUrl = resolveDongleUrl()
        if (baseUrl != null) {
            // A second /api/version request, on top of the one resolveDongleUrl may already have
            // made during verification.
            val versionJson = httpGet("$baseUrl/api/version", timeoutMs = 950)
            val data = versionJson?.let { parseJsonSafe(it) }
            val version = data?.optInt("version", 0) ?: FirmwareRelayManager.relayState.value.carDongleVersion
            var label = baseUrl.removePrefix("http://").removePrefix("https://")
            if (version > 0) label = "v$version • $label"
            return HubDeviceStatus(baseUrl, true, version, label)
        }

        val dongleCloud = try {
            val snapshot = ServerLinkManager.fetchFleetDeviceSnapshotFromServer()
            snapshot["dongle_s3"]
        } catch (_: Exception) {
            null
        }
        if (dongleCloud != null && dongleCloud.online) {
            return HubDeviceStatus(
                baseUrl = null,
                online = true,
                version = dongleCloud.version,
                detail = if (dongleCloud.version > 0) "Cloud Online • v${dongleCloud.version} (Mobile Sync)" else "Cloud Online (Mobile Sync)"
            )
        }
        val tv = TelemetryManager.telemetryState.value.dongleVersion
        // A positive telemetry version is preferred over the relay cache.
        val cached = if (tv > 0) tv else FirmwareRelayManager.relayState.value.carDongleVersion
        return HubDeviceStatus(null, false, cached, "Mobile Sync active (no local hotspot)")
    }

    private fun resolveServerStatus(): HubDeviceStatus {
        val link = ServerLinkManager.linkState.value
        val url = ServerLinkManager.dashboardUrl
        val host = url.removePrefix("https://").removePrefix("http://").substringBefore('/')
        // The ping is shown only when the link is connected and pingMs is non-negative.
        val label = if (link.isConnected && link.pingMs >= 0) {
            "$host (${link.pingMs} ms)"
        } else {
            host
        }
        return HubDeviceStatus(
            baseUrl = url,
            online = link.isConnected,
            detail = label
        )
    }

    /**
     * Returns null on malformed input, so callers fall back to cached versions.
     */
    private fun parseJsonSafe(raw: String): JSONObject? {
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    private fun httpGet(urlStr: String, timeoutMs: Int): String? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.requestMethod = "GET"
            conn.useCaches = false
            // Asks the server to close the connection after this one response.
            conn.setRequestProperty("Connection", "close")

            val code = conn.responseCode
            // A non-2xx status returns null, the same as a timeout or exception, so callers cannot
            // tell the two apart.
            if (code in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                null
            }
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every path, including the early null returns.
            conn?.disconnect()
        }
    }

    private fun isPort80Open(host: String, timeoutMs: Int = 350): Boolean {
        return try {
            // A "host:port" value uses that port, and a bare host defaults to 80. A non-numeric
            // port makes toInt throw, which is caught and reported as closed.
            java.net.Socket().use { socket ->
                socket.connect(java.net.InetSocketAddress(host.substringBefore(':'), host.substringAfter(':', "80").toInt()), timeoutMs)
                true
            }
        } catch (_: Exception) {
            false
        }
    }
}
