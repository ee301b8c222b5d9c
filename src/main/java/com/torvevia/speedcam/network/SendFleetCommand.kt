package com.torvevia.speedcam.network

import android.content.Context
import com.torvevia.speedcam.data.SpeedCameraRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Tries base URLs in order and stops at the first 2xx response. If none answers, it returns
 * without any error.
 */
suspend fun ServerLinkManager.sendFleetCommand(
    context: Context?,
    cmd: String,
    target: String,
    arg: String
) = withContext(Dispatchers.IO) {
    // Without either context the sync step is skipped, but the command is still sent.
    val appCtx = context?.applicationContext ?: appContext
    val body = JSONObject().apply {
        put("target", target)
        put("cmd", cmd)
        put("arg", arg)
    }.toString()

    for (base in getOrderedBaseUrls()) {
        val conn = try {
            val url = URL("$base/api/fleet/command")
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 2500
                readTimeout = 3000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        } catch (_: Exception) {
            null
        } ?: continue

        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // A non-2xx status moves on to the next base. The finally block still disconnects.
            if (conn.responseCode !in 200..299) {
                continue
            }

            activeBaseUrl = base
            // An unreadable body counts as empty, so the call still succeeds without syncing.
            val response = try {
                BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            } catch (_: Exception) {
                ""
            }

            if (appCtx != null && response.isNotBlank()) {
                val sync = JSONObject(response).optJSONObject("sync")
                if (sync != null) {
                    val repo = SpeedCameraRepository.getInstance(appCtx).settings
                    val profileSeq = sync.optLong("profile_seq", 0L)
                    // The stored sequence is only ever raised, and only by the command it tracks.
                    if (cmd == "set_profile" && profileSeq > repo.lastProfileSeq) {
                        repo.lastProfileSeq = profileSeq
                    }

                    val peakSeq = sync.optLong("peak_reset_seq", 0L)
                    if (cmd == "reset_peaks" && peakSeq > repo.lastPeakResetSeq) {
                        repo.lastPeakResetSeq = peakSeq
                    }
                }
            }
            return@withContext
        } catch (_: Exception) {
        } finally {
            conn.disconnect()
        }
    }
}
