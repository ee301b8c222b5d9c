package com.torvevia.speedcam.network

import android.content.Context
import com.torvevia.speedcam.data.CustomCanPidRule
import com.torvevia.speedcam.data.SpeedCameraRepository
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Remove a custom rule by key. Local-first (optimistic StateFlow +
 * cache update + local relay) so the card updates even if the HTTP
 * round-trip fails or the garage server is down.
 */
suspend fun deleteCustomCanPid(
    context: Context,
    dongleBaseOverride: String?,
    key: String,
): Result<List<CustomCanPidRule>> = withContext(Dispatchers.IO) {
    val appCtx = context.applicationContext
    val settings = SpeedCameraRepository.getInstance(appCtx).settings

    val current = ServerLinkManager._customPidRules.value.ifEmpty {
        ServerLinkManager.parseCustomPidsJson(settings.cachedCustomPidsJson)
    }
    val updated = current.filterNot { it.key == key }

    ServerLinkManager._customPidRules.value = updated
    settings.cachedCustomPidsJson = ServerLinkManager.customRulesToJsonArray(updated).toString()
    val localSeq = settings.lastCustomPidsSeq + 1
    settings.lastCustomPidsSeq = localSeq
    ServerLinkManager.relayCustomPidsToDongle(localSeq, updated, dongleBaseOverride)

    val body = JSONObject().apply {
        put("action", "remove")
        put("key", key)
    }.toString()

    val candidates = ServerLinkManager.getOrderedBaseUrls()
    for (base in candidates) {
        val conn = try {
            val url = "$base/api/custom_pids"
            URL(url).openConnection() as HttpURLConnection
        } catch (_: Exception) {
            continue
        }
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 3000
            conn.readTimeout = 4000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code !in 200..299) continue
            ServerLinkManager.activeBaseUrl = base
            val respText = conn.inputStream.bufferedReader().use { it.readText() }
            val respObj = JSONObject(respText)
            val arr = respObj.optJSONArray("custom_pids") ?: continue
            val serverSeq = respObj.optLong("custom_pids_seq", localSeq)
            val rules = ServerLinkManager.parseCustomPidsArray(arr)
            settings.lastCustomPidsSeq = serverSeq
            settings.cachedCustomPidsJson = arr.toString()
            ServerLinkManager._customPidRules.value = rules
            return@withContext Result.success(rules)
        } catch (_: Exception) {
            // try next
        } finally {
            conn.disconnect()
        }
    }
    Result.success(updated)
}
