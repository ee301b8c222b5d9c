package com.torvevia.speedcam.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun fetchFleetDeviceSnapshotFromServer(forceRefresh: Boolean): Map<String, CloudDeviceSnapshot> = withContext(
    Dispatchers.IO) {
    val now = System.currentTimeMillis()
    // An empty cache is never served, so an empty result always retries the network.
    if (!forceRefresh && ServerLinkManager.cloudFleetCache.isNotEmpty() && (now - ServerLinkManager.cloudFleetCacheAtMs) < 8_000) {
        return@withContext ServerLinkManager.cloudFleetCache
    }

    for (base in ServerLinkManager.orderedBaseUrls) {
        val txt = ServerLinkManager.httpGetText("$base/api/fleet/devices", 2500, 3500)
            ?: continue
        try {
            val root = JSONObject(txt)
            val obj = root.optJSONObject("devices") ?: continue
            val out = mutableMapOf<String, CloudDeviceSnapshot>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val d = obj.optJSONObject(k) ?: continue
                val ip = d.optString("ip", "").trim().let {
                    if (it.isBlank() || it == "0.0.0.0" || it.startsWith("WAIT") || it.equals("null", true)) "" else it
                }
                out[k] = CloudDeviceSnapshot(
                    ip,
                    d.optInt("version", 0),
                    d.optBoolean("online", false),
                    if (d.has("age_s") && !d.isNull("age_s")) d.optInt("age_s", -1).takeIf { it >= 0 } else null
                )
            }
            // Zero devices counts as failure: the next base is tried and the cache is left
            // unchanged.
            if (out.isNotEmpty()) {
                ServerLinkManager.activeBaseUrl = base
                ServerLinkManager.cloudFleetCache = out
                ServerLinkManager.cloudFleetCacheAtMs = now
                FirmwareRelayManager.seedKnownNodeIps(
                    out["p4_hub"]?.ip,
                    out["dongle_s3"]?.ip,
                    out["watch_c3"]?.ip
                )
                return@withContext out
            }
        } catch (_: Exception) {
        }
    }
    // If every base failed, the last cache is returned whatever its age, even if empty.
    ServerLinkManager.cloudFleetCache
}
