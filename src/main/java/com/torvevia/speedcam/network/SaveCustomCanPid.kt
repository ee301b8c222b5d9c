/*
 * Saves one custom CAN PID rule locally, relays it to the dongle, then posts it to each server
 * base URL in turn until one accepts. The local list is deduplicated by key, capped at 16 and
 * cached as JSON with a bumped sequence before any network call. A server reply with a custom_pids
 * array replaces the list, cache and sequence.
 */
package com.torvevia.speedcam.network

import android.content.Context
import com.torvevia.speedcam.data.CustomCanPidRule
import com.torvevia.speedcam.data.SpeedCameraRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// ── Save a custom PID rule to cloud & dongle ─────────────────────────────

internal suspend fun ServerLinkManager.saveCustomCanPid(
    context: Context,
    rule: CustomCanPidRule,
    dongleBaseOverride: String?,
): Result<List<CustomCanPidRule>> = withContext(Dispatchers.IO) {
    val appCtx       = context.applicationContext
    val settings     = SpeedCameraRepository.getInstance(appCtx).settings
    // When the in-memory list is empty, the cached JSON is used instead, so earlier rules are
    // kept.
    val currentRules = (_customPidRules.value.ifEmpty { parseCustomPidsJson(settings.cachedCustomPidsJson) }).toMutableList()
    currentRules.removeAll { it.key == rule.key }
    currentRules.add(rule)
    // Because an edited key is re-added at the end, the oldest rules are dropped first; 16 rules
    // plus a new key keeps the newest 16.
    val updated       = currentRules.takeLast(16)
    _customPidRules.value = updated
    settings.cachedCustomPidsJson = customRulesToJsonArray(updated).toString()
    val localSeq = settings.lastCustomPidsSeq + 1L
    settings.lastCustomPidsSeq = localSeq
    relayCustomPidsToDongle(localSeq, updated, dongleBaseOverride)
    val body = JSONObject().apply {
        put("action", "add")
        put("rule", JSONObject().apply {
            put("key",         rule.key)
            put("label",       rule.label)
            put("unit",        rule.unit)
            put("can_id",      rule.canId)
            put("is_extended", rule.isExtended)
            put("byte_index",  rule.byteIndex)
            put("dtype",       rule.dtype)
            put("bit_mask",    rule.bitMask)
            put("scale",       rule.scale)
            put("offset",      rule.offset)
        })
    }.toString()
    for (base in orderedBaseUrls) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$base/api/custom_pids").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 3000; readTimeout = 4000; doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(body.toByteArray()) }
            // Non-2xx replies, like exceptions, move on to the next base URL.
            if (conn.responseCode !in 200..299) continue
            activeBaseUrl = base
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val cpArr = json.optJSONArray("custom_pids") ?: continue
            val parsed = parseCustomPidsArray(cpArr)
            // The server's sequence replaces the local one; localSeq remains if the reply lacks
            // it.
            settings.lastCustomPidsSeq    = json.optLong("custom_pids_seq", localSeq)
            settings.cachedCustomPidsJson = cpArr.toString()
            _customPidRules.value         = parsed
            return@withContext Result.success(parsed)
        } catch (e: Exception) {
            // try the next base URL
        } finally { conn?.disconnect() }
    }
    // Reached when no server succeeded; the local update is still returned as success.
    Result.success(updated)
}
