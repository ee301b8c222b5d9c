/*
 * Lists the log files on a device's SD card, first by asking a local P4 endpoint directly and
 * otherwise by trying each server base URL in order. The work runs on the IO dispatcher, and both
 * paths turn a JSON listing into P4SdLogItem values. A local success returns its base URL with the
 * items sorted newest first. A server success returns the base prefixed with "cloud:", marks every
 * item fromServer and records that base in activeBaseUrl. If neither source gives a parseable
 * listing, a failure Result is returned.
 */
package com.torvevia.speedcam.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

suspend fun ServerLinkManager.scanP4SdLogs(): kotlin.Result<Pair<String, List<P4SdLogItem>>> = withContext(Dispatchers.IO) {
    // The local lookup is only tried when a hotspot or Wi-Fi interface exists; otherwise control
    // goes straight to the server loop.
    val p4BaseUrl = if (hasLocalHotspotOrWifiInterface()) {
        FirmwareRelayManager.resolveP4BaseUrl(true)
    } else {
        null
    }

    if (p4BaseUrl != null) {
        // If setting up the connection throws, p4Conn is null, so the server fallback still runs
        // instead of the call failing.
        val p4Conn = try {
            val url = URL("$p4BaseUrl/api/sd/logs")
            (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 8000
                requestMethod = "GET"
                useCaches = false
                setRequestProperty("Connection", "close")
            }
        } catch (_: Exception) {
            null
        }

        if (p4Conn != null) {
            try {
                // A non-200 status, or any parse error caught below, falls through to the server
                // loop rather than returning a failure.
                if (p4Conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val p4Raw = BufferedReader(InputStreamReader(p4Conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                    val arr = JSONArray(p4Raw)
                    val items = ArrayList<P4SdLogItem>(arr.length())
                    var i = 0
                    while (i < arr.length()) {
                        val o = arr.optJSONObject(i)
                        if (o != null) {
                            val name = o.optString("name", "").trim()
                            val path = o.optString("path", "").trim()
                            // Takes the last segment of name, or of path if that is blank; for
                            // example, name "" and path "/sd/a.csv" give "a.csv".
                            val fileName = name.substringAfterLast('/').ifBlank {
                                path.substringAfterLast('/')
                            }
                            if (fileName.isNotBlank()) {
                                // Absolute paths are kept as they are; a relative or empty path is
                                // rebuilt, so "a.csv" becomes "/logs/a.csv".
                                val normalizedPath = if (path.startsWith("/")) {
                                    path
                                } else {
                                    "/logs/$fileName"
                                }
                                items.add(
                                    P4SdLogItem(
                                        name = fileName,
                                        path = normalizedPath,
                                        sizeBytes = o.optLong("size", 0L),
                                        active = o.optBoolean("active", false),
                                        mtimeEpoch = o.optLong("mtime", 0L)
                                    )
                                )
                            }
                        }
                        i++
                    }
                    // Entries with a missing mtime default to 0 and so sort last; ties are ordered
                    // by path and then by name, both descending.
                    items.sortWith(
                        compareByDescending<P4SdLogItem> { it.mtimeEpoch }
                            .thenByDescending { it.path }
                            .thenByDescending { it.name }
                    )
                    return@withContext Result.success(p4BaseUrl to items)
                }
            } catch (_: Exception) {
            } finally {
                // Runs on the success return as well, so the connection is always released.
                p4Conn.disconnect()
            }
        }
    }

    // Fall back to the garage server; results are tagged with a "cloud:" prefix
    for (base in orderedBaseUrls) {
        // A null response skips this base and moves on to the next one.
        val raw = httpGetText("$base/api/sd/logs?limit=40", 3500, 7000) ?: continue

        try {
            val root = JSONObject(raw)
            // A reply with no "logs" array still counts as success, with an empty list.
            val arr = root.optJSONArray("logs") ?: JSONArray()
            val items = ArrayList<P4SdLogItem>(arr.length())
            var i = 0
            while (i < arr.length()) {
                val o = arr.optJSONObject(i)
                if (o != null) {
                    val fileName = o.optString("filename", "").trim()
                    if (fileName.isNotBlank()) {
                        items.add(
                            P4SdLogItem(
                                name = fileName,
                                path = "/logs/$fileName",
                                sizeBytes = o.optLong("csv_bytes", 0L),
                                active = false,
                                mtimeEpoch = 0L,
                                serverLogId = o.optInt("id", 0),
                                fromServer = true
                            )
                        )
                    }
                }
                i++
            }
            // Set only after the JSON parsed, so it names a base that actually answered.
            activeBaseUrl = base
            return@withContext Result.success("cloud:$base" to items)
        } catch (_: Exception) {
        }
    }

    Result.failure(Exception("Neither P4 Hub nor Garage Server reachable"))
}
