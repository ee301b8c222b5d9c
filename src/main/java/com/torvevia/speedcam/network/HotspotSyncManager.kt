/*
 * Fetches speed camera hotspots as a GeoJSON FeatureCollection over HTTP and upserts them into the
 * local database, trying an ordered list of endpoints until one answers. syncNow builds that list
 * from AppSettings and the home-subnet check in ServerLinkManager. It then walks the list with a
 * fresh connection per candidate and returns either the stored count or the last error.
 * syncIfAvailable wraps it in a coroutine and delivers the Result on the main thread. The two
 * connectivity helpers read the active network's capabilities and are separate from the sync path.
 */
package com.torvevia.speedcam.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.torvevia.speedcam.data.AppDatabase
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.HotspotEntity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object HotspotSyncManager {
    private const val TAG = "SpeedcamSync"

    /**
     * Starts a background hotspot sync and reports the result on the main thread.
     */
    fun syncIfAvailable(
        context: Context,
        db: AppDatabase,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
        onResult: ((Result<Int>) -> Unit)? = null
    ) {
        // The default scope is a new IO scope made per call; pass a lifecycle-bound scope to have
        // the sync cancelled along with it.
        scope.launch {
            val res = syncNow(context, db)
            // onResult runs on the main thread, so it may touch UI; when it is null the result is
            // simply dropped.
            withContext(Dispatchers.Main) {
                onResult?.invoke(res)
            }
        }
    }

    suspend fun syncNow(
        context: Context,
        db: AppDatabase,
        customUrl: String? = null
    ): Result<Int> = withContext(Dispatchers.IO) {
        val settings = AppSettings(context)
        // The funnel URL is always a candidate and falls back to a built-in endpoint when the
        // setting is blank.
        val funnelUrl = settings.hotspotsFunnelUrl.ifBlank { "https://sync-host.example/hotspots.json" }
        // customUrl overrides the stored server URL for this call only; trimming makes a
        // whitespace-only value count as blank.
        val primaryUrl = (customUrl ?: settings.hotspotsServerUrl).trim()

        // 1. Compile candidate endpoints according to current network subnet:
        val candidateUrls = mutableListOf(funnelUrl)

        if (primaryUrl.isNotBlank()) {
            // A LAN address is only tried first when on the home subnet.
            val isLanUrl = primaryUrl.contains("192.168.")
            // Example: a public primary host off the home subnet yields [primary, funnel]; a
            // primary containing 192.168. off the home subnet is skipped, leaving [funnel].
            if (!isLanUrl || ServerLinkManager.isOnHomeLanSubnet()) {
                candidateUrls.add(0, primaryUrl)
            }
        }

        // On the home subnet the LAN URL is appended, e.g. [primary, funnel, lan]; distinct keeps
        // the first occurrence, so a LAN URL equal to the primary stays at the front.
        if (ServerLinkManager.isOnHomeLanSubnet()) {
            // On the home subnet, also try the LAN server
            candidateUrls.add(settings.hotspotsLanUrl.ifBlank { "http://192.168.1.81:8090/hotspots.json" })
        }

        // Drop duplicate and blank candidates
        val urlCandidates = candidateUrls.distinct().filter { it.isNotBlank() }
        var lastError: Exception? = null

        // Candidates are tried strictly in order; the first HTTP 200 with parseable features wins,
        // and later candidates are never contacted.
        for (targetUrl in urlCandidates) {
            var connection: HttpURLConnection? = null
            try {
                Log.d(TAG, "Attempting hotspot sync from $targetUrl...")
                connection = (URL(targetUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 3_500
                    readTimeout = 5_000
                    setRequestProperty("User-Agent", "TorveViaSpeedCam-HotspotSync/1.0 (Android)")
                    setRequestProperty("Accept", "application/json")
                }

                // Reading responseCode performs the request; connect or read timeouts throw, are
                // caught below and move on to the next candidate.
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                    val rawJson = reader.use { it.readText() }

                    // Parse GeoJSON FeatureCollection
                    val rootObj = JSONObject(rawJson)
                    // A 200 body without a features array ends the whole sync with failure at
                    // once. Unlike HTTP errors and exceptions, it does not try the remaining
                    // candidates.
                    val features = rootObj.optJSONArray("features")
                        ?: return@withContext Result.failure(Exception("Invalid GeoJSON: 'features' array missing"))

                    val parsedEntities = mutableListOf<HotspotEntity>()

                    // A feature missing geometry, properties, coordinates, id or road throws
                    // JSONException, which abandons this candidate before the upsert, so nothing
                    // from it is stored.
                    for (i in 0 until features.length()) {
                        val featureObj = features.getJSONObject(i)
                        val geometryObj = featureObj.getJSONObject("geometry")
                        val propertiesObj = featureObj.getJSONObject("properties")
                        val coordinatesArray = geometryObj.getJSONArray("coordinates")

                        val longitude = coordinatesArray.getDouble(0) // GeoJSON uses [lng, lat]
                        val latitude = coordinatesArray.getDouble(1)

                        val id = propertiesObj.getString("id")
                        val road = propertiesObj.getString("road")
                        // Optional properties fall back to defaults: speed limit 30, tier
                        // APPROVED_SITE, risk score 1 and deployments 0.
                        val speedLimit = propertiesObj.optInt("speed_limit", 30)
                        val tierStr = propertiesObj.optString("tier", "APPROVED_SITE")
                        val rScore = propertiesObj.optInt("risk_score", 1)
                        val deploys = propertiesObj.optInt("deployments", 0)
                        val notes = propertiesObj.optString("notes", "")

                        parsedEntities.add(
                            HotspotEntity(
                                id = id,
                                road = road,
                                latitude = latitude,
                                longitude = longitude,
                                speedLimit = speedLimit,
                                tier = tierStr,
                                riskScore = rScore,
                                deployments = deploys,
                                notes = notes
                            )
                        )
                    }

                    // Save all parsed hotspots to database via Upsert
                    db.hotspotDao.upsertAll(parsedEntities)

                    // Save timestamp to app settings
                    val dateNow = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
                    // The timestamp is written only after a successful upsert, in device-local
                    // time and locale.
                    settings.hotspotsUpdatedDate = dateNow

                    Log.i(TAG, "Successfully updated ${parsedEntities.size} camera locations from $targetUrl.")
                    return@withContext Result.success(parsedEntities.size)
                } else {
                    lastError = Exception("HTTP error $responseCode ($targetUrl)")
                }
            } catch (e: Exception) {
                lastError = e
                Log.d(TAG, "Hotspot sync candidate unreachable ($targetUrl): ${e.message}")
            } finally {
                // Runs after every attempt, including the successful return, so no connection is
                // left open.
                connection?.disconnect()
            }
        }

        // lastError holds the error from the last candidate tried, so earlier candidates' failures
        // show only in the debug log.
        return@withContext Result.failure(lastError ?: Exception("Hotspot sync failed"))
    }

    fun hasInternetConnection(context: Context): Boolean {
        // Returns false at the first missing piece: no ConnectivityManager, no active network or
        // no capabilities. NET_CAPABILITY_INTERNET means the network claims internet access, not
        // that access was validated.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun isConnectedToWifi(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Ethernet counts the same as Wi-Fi here; an active network with only cellular transport
        // returns false.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || 
               caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
