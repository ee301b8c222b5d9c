package com.torvevia.speedcam.network

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Finds the P4 hub's base URL: known and well-known addresses first, then a node scan. */
internal suspend fun resolveP4BaseUrl(includeSubnetScan: Boolean): String? = withContext(Dispatchers.IO) {
    if (hotspotAndLanPrefixes.isEmpty()) return@withContext null

    // Sync Car P4 IP from Garage Server before trusting LAN caches.
    try {
        // A failed server sync is ignored, and the probes fall back to the cached addresses.
        ServerLinkManager.fetchFleetDeviceSnapshotFromServer()
    } catch (_: Exception) {
    }

    // The set keeps insertion order and drops duplicates, so the server-synced IP is probed first
    // and a repeated address is probed only once.
    val quick = linkedSetOf<String>()
    val manifestIp = _relayState.value.carP4Ip.trim()
    if (manifestIp.isNotBlank()) quick.add(manifestIp)
    knownNodeIps["p4_hub"]?.let { if (it.isNotBlank()) quick.add(it) }
    quick.add("192.168.50.20")
    quick.add("192.168.6.1")
    try {
        val ip = InetAddress.getByName("civic-ai-hub.local").hostAddress?.trim()
        if (ip != null && ip.isNotBlank()) quick.add(ip)
    } catch (_: Exception) {
    }

    for (ip in quick) {
        // A 350 ms port check skips dead addresses before the slower HTTP request, which can take
        // up to 900 ms to connect plus 1100 ms to read.
        if (!isTcpPortOpen(ip, 80, 350)) continue
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("http://$ip/api/version").openConnection() as HttpURLConnection).apply {
                connectTimeout = 900
                readTimeout = 1100
            }
            if (conn.responseCode == 200) {
                val txt = conn.inputStream.bufferedReader().use { it.readText() }
                // A body that lacks the marker and isn't JSON throws here, and the loop moves on
                // to the next address.
                if (txt.contains("p4_hub", ignoreCase = true) || JSONObject(txt).optString("device") == "p4_hub") {
                    // Storing the match in both places puts it first in the list on the next call.
                    knownNodeIps["p4_hub"] = ip
                    _relayState.value = _relayState.value.copy(carP4Ip = ip)
                    return@withContext "http://$ip"
                }
            }
        } catch (_: Exception) {
        } finally {
            conn?.disconnect()
        }
    }

    // The slower node discovery runs only when every quick address fails.
    val nodes = discoverReachableEspNodes(includeSubnetScan)
    val p4 = nodes.find { it.deviceKey == "p4_hub" }
    if (p4 != null) {
        knownNodeIps["p4_hub"] = p4.ip
        _relayState.value = _relayState.value.copy(firmwareVersion = p4.version, carP4Ip = p4.ip)
        return@withContext "http://${p4.ip}"
    }
    null
}
