/*
 * Posts a sequence-numbered list of custom PID rules as JSON to a dongle on the IO dispatcher,
 * resolving the address first and swallowing every exception so callers never see a failure.
 */
package com.torvevia.speedcam.network

import com.torvevia.speedcam.data.CustomCanPidRule
import com.torvevia.speedcam.service.TelemetryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

/**
 * Pushes the custom PID rules to the dongle over HTTP: the given base, else the active dongle; none, nothing.
 */
internal suspend fun ServerLinkManager.relayCustomPidsToDongle(
    customPidsSeq: Long,
    rules: List<CustomCanPidRule>,
    dongleBaseOverride: String?,
): Unit = withContext(Dispatchers.IO) {
    val base = (dongleBaseOverride?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }
        ?: TelemetryManager.getActiveDongleBaseUrl(appContext) ?: return@withContext)
        .let { if (it.startsWith("http")) it else "http://$it" }
    var conn: HttpURLConnection? = null
    try {
        val body = JSONObject().apply {
            put("custom_pids_seq", customPidsSeq)
            put("custom_pids", ServerLinkManager.customRulesToJsonArray(rules))
        }
        val url = URL("$base/api/custom_pids")
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 2000
        conn.readTimeout = 2500
        conn.doOutput = true
        conn.useCaches = false
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { os ->
            os.write(body.toString().toByteArray(Charsets.UTF_8))
        }
        // Reading the status forces the request out and waits for the reply; the code itself is
        // discarded.
        conn.responseCode
    } catch (_: Exception) {
        /* best effort; failures are ignored */
    } finally {
        conn?.disconnect()
    }
}
