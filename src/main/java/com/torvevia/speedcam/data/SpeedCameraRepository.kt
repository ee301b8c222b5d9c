/*
 * Keeps one app-wide list of speed cameras in a StateFlow, built from three sources: hotspot rows
 * in the database, the user's custom cameras file, and a base camera database that is either the
 * downloaded cache file or the bundled asset. loadCameras rebuilds that list, and it runs again
 * after the first hotspot seed, after a successful hotspot sync, and after each custom camera is
 * added or removed. syncFromPublicWebsite downloads a compact row format, keeps only East Anglia
 * sites, writes the cache file and sets the list itself. In every rebuild, hotspots come first,
 * then custom cameras, then the base database. Both JSON files are written by hand in the shape
 * parseBundledJson reads back, and findNearbyCameras answers distance and direction queries
 * against whatever list is current.
 */
package com.torvevia.speedcam.data

import android.content.Context
import android.util.Log
import com.torvevia.speedcam.network.HotspotSyncManager
import com.torvevia.speedcam.service.LocationHelper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from getInstance and every caller shares one
 * camera list, one pair of files and one coroutine scope.
 */
class SpeedCameraRepository private constructor(private val context: Context) {

    companion object {
        private const val TAG = "SpeedCamRepo"
        /**
         * Used only when the API URL in settings is blank.
         */
        private const val PUBLIC_CAMERA_API_URL = "https://speedcameramap.uk/data/cameras.json"
        
        @Volatile
        private var INSTANCE: SpeedCameraRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second null check inside synchronized stops two threads that both saw null from
         * building two repositories. The application context is stored so the singleton does not
         * hold on to an Activity.
         */
        fun getInstance(context: Context): SpeedCameraRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SpeedCameraRepository(context.applicationContext).also { instance ->
                    INSTANCE = instance
                }
            }
        }
    }

    // StateFlow to hold cameras loaded from the public speed cam API (or bundled JSON)
    private val _cameras = MutableStateFlow<List<SpeedCamera>>(emptyList())
    val cameras: StateFlow<List<SpeedCamera>> = _cameras.asStateFlow()

    private val jsonParser = Json { ignoreUnknownKeys = true }
    /**
     * Written only by syncFromPublicWebsite; when present and non-empty, loadCameras reads it in
     * place of the bundled asset.
     */
    private val cachedFile = File(context.filesDir, "cached_cameras_east_anglia.json")
    /**
     * Holds only user-added cameras, in the same root-object-with-"cameras" shape as the bundled
     * asset.
     */
    private val customFile = File(context.filesDir, "user_custom_cameras.json")
    val settings = AppSettings(context)
    val appDatabase = AppDatabase.getInstance(context)

    /**
     * The SupervisorJob means a failing launch, such as the seed, does not cancel the scope for
     * later work; IO dispatch keeps database and asset reads off the main thread.
     */
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Property initializers run in declaration order before this block, so repoScope, appDatabase
     * and the file fields must stay declared above it or seeding would see them uninitialised.
     */
    init {
        seedInitialHotspotsIfEmpty()
        loadCameras()
    }

    /**
     * Runs only when the hotspot table is empty, so after one successful seed later starts skip
     * it.
     */
    private fun seedInitialHotspotsIfEmpty() {
        // Seeding runs on repoScope, so init goes straight on to loadCameras without waiting for
        // the insert to finish; the list is loaded again once the seed is stored.
        repoScope.launch {
            try {
                val count = appDatabase.hotspotDao.getHotspotsCount()
                if (count == 0) {
                    Log.d(TAG, "Seeding initial mobile camera hotspots from bundled assets...")
                    val assetJson = context.assets.open("hotspots_default.json").bufferedReader().use { it.readText() }
                    val root = JSONObject(assetJson)
                    // With no "features" array nothing is inserted, so the table stays empty and
                    // the seed is tried again on the next start.
                    val featuresArr = root.optJSONArray("features") ?: return@launch
                    
                    val entities = mutableListOf<HotspotEntity>()
                    // Any feature missing "geometry", "properties", "id" or "road" makes a getter
                    // throw, which aborts the whole seed before upsertAll, so no partial set is
                    // stored.
                    for (i in 0 until featuresArr.length()) {
                        val feat = featuresArr.getJSONObject(i)
                        val geom = feat.getJSONObject("geometry")
                        val props = feat.getJSONObject("properties")
                        // GeoJSON orders a point's coordinates as longitude then latitude, hence
                        // index 1 for latitude and index 0 for longitude.
                        val coords = geom.getJSONArray("coordinates")
                        
                        entities.add(
                            HotspotEntity(
                                id = props.getString("id"),
                                road = props.getString("road"),
                                latitude = coords.getDouble(1),
                                longitude = coords.getDouble(0),
                                speedLimit = props.optInt("speed_limit", 30),
                                tier = props.optString("tier", "APPROVED_SITE"),
                                riskScore = props.optInt("risk_score", 1),
                                deployments = props.optInt("deployments", 0),
                                notes = props.optString("notes", "")
                            )
                        )
                    }
                    appDatabase.hotspotDao.upsertAll(entities)
                    // Called from the IO thread; loadCameras is synchronized, so this rebuild
                    // cannot interleave with one running on another thread.
                    loadCameras()
                    Log.d(TAG, "Seeded ${entities.size} initial mobile camera hotspots into SQLite.")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Could not seed initial hotspots", e)
            }
        }
    }

    /**
     * Load cameras from the cached online database (or the bundled asset speed_cameras_east_anglia.json),
     * together with user custom cameras and stored hotspots.
     */
    @Synchronized
    fun loadCameras() {
        // Any failure not caught inside, such as the bundled asset itself failing to open or
        // parse, lands in the outer catch and leaves the previous list in place.
        try {
            // Try the cached online database first, otherwise fall back to bundled asset speed_cameras_east_anglia.json
            val jsonText = if (cachedFile.exists() && cachedFile.length() > 0) {
                Log.d(TAG, "Loading cameras from local cache file: ${cachedFile.absolutePath}")
                cachedFile.readText()
            } else {
                Log.d(TAG, "Loading cameras from bundled asset speed_cameras_east_anglia.json")
                context.assets.open("speed_cameras_east_anglia.json").bufferedReader().use { it.readText() }
            }

            val list = try {
                parseBundledJson(jsonText)
            } catch (e: Exception) {
                // A cache that no longer parses gives way to the bundled asset.
                Log.w(TAG, "Cached camera database unreadable, loading bundled asset", e)
                parseBundledJson(context.assets.open("speed_cameras_east_anglia.json").bufferedReader().use { it.readText() })
            }.toMutableList()

            // Load user-provided custom cameras
            val customCams = loadCustomCameras()
            // Inserting at index 0 puts custom cameras ahead of the base database; the hotspots
            // added below then go ahead of both.
            list.addAll(0, customCams) // Put user-custom cameras at the beginning

            // Synchronously fetch and map stored hotspots from the database
            val localHotspots = runCatching {
                // runBlocking blocks the calling thread until the DAO returns, so a call from the
                // main thread waits on database IO; runCatching turns any DAO failure into an
                // empty hotspot list instead of losing the whole rebuild.
                runBlocking(Dispatchers.IO) {
                    appDatabase.hotspotDao.getAllHotspots()
                }
            }.getOrElse { emptyList() }
            
            if (localHotspots.isNotEmpty()) {
                val hotspotCams = localHotspots.map { it.toSpeedCamera() }
                // Example: 3 hotspots, 2 custom cameras and 100 base cameras give indices 0 to 2
                // for hotspots, 3 to 4 for custom cameras and 5 to 104 for the base database.
                list.addAll(0, hotspotCams)
            }

            _cameras.value = list
            Log.d(TAG, "Loaded ${list.size} speed cameras (${customCams.size} custom, ${localHotspots.size} hotspots) for East Anglia.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load speed camera database", e)
        }
    }

    /**
     * Syncs the mobile camera hotspots through HotspotSyncManager and reloads the cameras on success.
     */
    suspend fun syncHotspotsFromHomeServer(customUrl: String? = null): Result<Int> {
        // The work runs on the IO dispatcher, so the blocking database read in loadCameras stays
        // off the caller's thread; the Result from syncNow is returned unchanged.
        return withContext(Dispatchers.IO) {
            val result = HotspotSyncManager.syncNow(context, appDatabase, customUrl)
            if (result.isSuccess) {
                // Reload memory caches
                loadCameras()
            }
            result
        }
    }

    /**
     * A missing or empty file and a file that fails to parse all yield an empty list. An unreadable
     * file is first copied aside, so the next save of the custom list cannot lose its cameras.
     */
    private fun loadCustomCameras(): List<SpeedCamera> {
        if (!customFile.exists() || customFile.length() == 0L) return emptyList()
        return try {
            val jsonText = customFile.readText()
            // parseBundledJson does not read isUserAdded, so it is set here on every entry from
            // this file.
            parseBundledJson(jsonText).map { it.copy(isUserAdded = true) }
        } catch (e: Exception) {
            Log.w(TAG, "Could not parse user custom cameras", e)
            // The copy overwrites any earlier copy, so only the latest unreadable file is kept; if
            // the copy itself throws, the exception leaves this method.
            customFile.copyTo(File(customFile.path + ".unreadable"), overwrite = true)
            emptyList()
        }
    }

    /**
     * Replaces the whole file with exactly the given list; a failed write is only logged, so
     * callers still reload whatever the file then holds.
     */
    private fun saveCustomCameras(customList: List<SpeedCamera>) {
        try {
            // Written in the shape parseBundledJson reads back: a root object holding a "cameras"
            // array. Text fields are written as escaped JSON strings.
            val builder = StringBuilder()
            builder.append("{\n")
            builder.append("  \"cameras\": [\n")
            customList.forEachIndexed { index, cam ->
                builder.append("    {")
                builder.append("\"id\": ${cam.id}, ")
                builder.append("\"lat\": ${cam.lat}, ")
                builder.append("\"lon\": ${cam.lon}, ")
                // A JsonPrimitive built from a String prints as a quoted, escaped JSON string, so
                // quotes or backslashes in user text keep the file parseable.
                builder.append("\"kind\": ${JsonPrimitive(cam.kind)}, ")
                builder.append("\"limitMph\": ${cam.limitMph}, ")
                builder.append("\"road\": ${JsonPrimitive(cam.road)}, ")
                builder.append("\"street\": ${JsonPrimitive(cam.street)}, ")
                builder.append("\"town\": ${JsonPrimitive(cam.town)}, ")
                builder.append("\"collisions\": ${cam.collisions}, ")
                builder.append("\"isColchester\": ${cam.isColchester}, ")
                builder.append("\"isIpswich\": ${cam.isIpswich}, ")
                builder.append("\"isTorveVia\": true, ")
                builder.append("\"isUserAdded\": true")
                builder.append("}")
                // Every element but the last gets a comma, since JSON allows no trailing comma.
                if (index < customList.size - 1) builder.append(",")
                builder.append("\n")
            }
            builder.append("  ]\n")
            builder.append("}")
            customFile.writeText(builder.toString())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save custom cameras", e)
        }
    }

    /**
     * Add a new custom camera location.
     */
    fun addCustomCamera(
        lat: Double,
        lon: Double,
        kind: String,
        limitMph: Int,
        road: String,
        street: String,
        town: String
    ): SpeedCamera {
        // The file is read again on each add, so the new id and the saved list follow what is
        // currently on disk.
        val currentCustom = loadCustomCameras().toMutableList()
        // The new id is one more than the highest custom id, or 90001 when there are none; for
        // example, custom ids 90001 and 90003 give 90004.
        val newId = (currentCustom.maxOfOrNull { it.id } ?: 90000) + 1
        
        // A camera is flagged either by the town text or by a bounding box; for example, lat 51.89
        // and lon 0.90 fall inside the Colchester box, so with a blank town the camera is named
        // Colchester.
        val isColchester = town.contains("colchester", ignoreCase = true) || (lat in 51.85..51.96 && lon in 0.82..1.02)
        val isIpswich = town.contains("ipswich", ignoreCase = true) || (lat in 52.0..52.12 && lon in 1.1..1.25)
        
        val cam = SpeedCamera(
            id = newId,
            lat = lat,
            lon = lon,
            kind = kind,
            limitMph = limitMph,
            road = road.ifBlank { "Reported Site" },
            street = street,
            town = town.ifBlank { if (isColchester) "Colchester" else if (isIpswich) "Ipswich" else "East Anglia" },
            collisions = 0,
            isColchester = isColchester,
            isIpswich = isIpswich,
            isTorveVia = true,
            isUserAdded = true
        )
        
        // Index 0 keeps the newest custom camera first in the file and in the rebuilt list.
        currentCustom.add(0, cam)
        saveCustomCameras(currentCustom)
        // Reload main StateFlow
        loadCameras()
        return cam
    }

    /**
     * Remove a custom camera by ID.
     */
    fun removeCustomCamera(cameraId: Int) {
        // An id not present leaves the list as it was, but the file is still rewritten and the
        // list rebuilt.
        val currentCustom = loadCustomCameras().filter { it.id != cameraId }
        saveCustomCameras(currentCustom)
        loadCameras()
    }

    /**
     * Throws if the text is not JSON or the root is not an object, and callers catch this; a root
     * without "cameras" yields an empty list.
     */
    private fun parseBundledJson(text: String): List<SpeedCamera> {
        val root = jsonParser.parseToJsonElement(text).jsonObject
        val camsArr = root["cameras"]?.jsonArray ?: return emptyList()
        
        return camsArr.mapNotNull { element ->
            val obj = element.jsonObject
            val id = obj["id"]?.jsonPrimitive?.int ?: 0
            // An entry whose lat or lon is missing or not numeric text is dropped; other fields
            // fall back to the defaults given here.
            val lat = obj["lat"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: return@mapNotNull null
            val lon = obj["lon"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: return@mapNotNull null
            val kind = obj["kind"]?.jsonPrimitive?.content ?: "fixed"
            // The int accessor throws on a value that is not an integer, which fails the whole
            // parse; a limit written as 30.0, for example, would do this.
            val limitMph = obj["limitMph"]?.jsonPrimitive?.int ?: 30
            val road = obj["road"]?.jsonPrimitive?.content ?: ""
            val street = obj["street"]?.jsonPrimitive?.content ?: ""
            val town = obj["town"]?.jsonPrimitive?.content ?: ""
            val collisions = obj["collisions"]?.jsonPrimitive?.int ?: 0
            // Only the text "true" (in any case) reads as true. isTorveVia defaults to true when
            // absent.
            val isColchester = obj["isColchester"]?.jsonPrimitive?.content?.toBoolean() ?: false
            val isIpswich = obj["isIpswich"]?.jsonPrimitive?.content?.toBoolean() ?: false
            val isTorveVia = obj["isTorveVia"]?.jsonPrimitive?.content?.toBoolean() ?: true

            SpeedCamera(
                id = id,
                lat = lat,
                lon = lon,
                kind = kind,
                limitMph = limitMph,
                road = road,
                street = street,
                town = town,
                collisions = collisions,
                isColchester = isColchester,
                isIpswich = isIpswich,
                isTorveVia = isTorveVia
            )
        }
    }

    /**
     * List the cameras within maxDistanceMeters of the user, sorted by distance.
     */
    fun findNearbyCameras(
        userLat: Double,
        userLon: Double,
        userBearing: Float,
        userSpeedMph: Float,
        maxDistanceMeters: Double = 1000.0,
        directionalEnabled: Boolean = true,
        coneAngleDeg: Float = 25.0f,
        corridorWidthMeters: Double = 50.0,
        hasValidBearing: Boolean = true
    ): List<CameraWithDistance> {
        // Works on one snapshot of the list, so a rebuild during the call does not change the
        // result.
        val allCams = _cameras.value
        return allCams.mapNotNull { cam ->
            val dist = LocationHelper.haversineDistanceMeters(userLat, userLon, cam.lat, cam.lon)
            // The distance check comes first, so bearings and cone tests are computed only for
            // cameras within range; with the default 1000 m, a camera 800 m away is kept and one
            // 1200 m away is dropped.
            if (dist > maxDistanceMeters) return@mapNotNull null
            
            val bearingToCam = LocationHelper.calculateBearing(userLat, userLon, cam.lat, cam.lon)
            // With directional checks off, every camera in range counts as ahead.
            val inCone = if (!directionalEnabled) {
                true
            } else if (hasValidBearing) {
                LocationHelper.isCameraInDirectionalCone(
                    driverBearing = userBearing,
                    cameraBearing = bearingToCam,
                    distanceMeters = dist,
                    coneAngleDeg = coneAngleDeg,
                    corridorWidthMeters = corridorWidthMeters,
                    isStationary = true
                )
            } else {
                // Without a valid bearing, only cameras within 60 m count as ahead
                dist <= 60.0
            }
            
            // All cameras within range are returned, whether or not they are ahead; isAhead only
            // marks them.
            CameraWithDistance(
                camera = cam,
                distanceMeters = dist,
                bearingDegrees = bearingToCam,
                isAhead = inCone
            )
        }.sortedBy { it.distanceMeters }
    }

    /**
     * Asynchronously sync and fetch the live, updated public speed camera list from UK speedcam map.
     */
    suspend fun syncFromPublicWebsite(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            // A blank URL in settings falls back to the built-in default.
            val apiUrl = settings.publicCameraApiUrl.ifBlank { PUBLIC_CAMERA_API_URL }
            Log.d(TAG, "Connecting to $apiUrl...")
            val url = URL(apiUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Timeouts are in milliseconds: 15 s to connect and 20 s for each read.
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.setRequestProperty("User-Agent", "TorveViaSpeedCam/1.0 (Android)")

            if (connection.responseCode != 200) {
                // A non-200 status returns failure without touching the cache file or the list.
                return@withContext Result.failure<Int>(Exception("HTTP Error: ${connection.responseCode}")).also { connection.disconnect() }
            }

            val jsonText = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()
            val root = jsonParser.parseToJsonElement(jsonText).jsonObject

            val updatedDate = root["updated"]?.jsonPrimitive?.content ?: "2026-10-21"
            settings.databaseUpdatedDate = updatedDate

            // The roads, streets, towns and kinds arrays are lookup tables, and each row holds
            // indices into them instead of the text itself.
            val rootRoadsArr = root["roads"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            val rootStreetsArr = root["streets"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            val rootTownsArr = root["towns"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            // Without a kinds table this four-entry default is used; for example, kind index 2
            // then reads as red_light.
            val rootKindsArr = root["kinds"]?.jsonArray?.map { it.jsonPrimitive.content } ?: listOf("fixed", "average", "red_light", "mobile")

            val rowsArr = root["rows"]?.jsonArray ?: JsonArray(emptyList())
            val parsedCams = mutableListOf<SpeedCamera>()
            var idGen = 1

            // speedcameramap.uk rows format: [lat, lon, kind_idx, limit, road_idx, street_idx, town_idx, collisions]
            rowsArr.forEach { rowElem ->
                val rowList = rowElem.jsonArray
                // Rows with fewer than eight elements are skipped, as are rows whose lat or lon is
                // not numeric; a non-integer in any other slot throws and fails the whole sync.
                if (rowList.size >= 8) {
                    val lat = rowList[0].jsonPrimitive.content.toDoubleOrNull() ?: return@forEach
                    val lon = rowList[1].jsonPrimitive.content.toDoubleOrNull() ?: return@forEach
                    val kindIdx = rowList[2].jsonPrimitive.int
                    val limitMph = rowList[3].jsonPrimitive.int
                    val roadIdx = rowList[4].jsonPrimitive.int
                    val streetIdx = rowList[5].jsonPrimitive.int
                    val townIdx = rowList[6].jsonPrimitive.int
                    val collisions = rowList[7].jsonPrimitive.int

                    // Keep only sites inside the East Anglia bounding box
                    // Boundaries: Lat 51.45 - 53.0, Lon 0.0 - 1.85
                    val isTorveVia = lat in 51.45..53.0 && lon in 0.0..1.85

                    if (isTorveVia) {
                        // An index outside its table falls back to fixed for kind and to empty
                        // text for the names, rather than throwing.
                        val kind = if (kindIdx in rootKindsArr.indices) rootKindsArr[kindIdx] else "fixed"
                        val road = if (roadIdx in rootRoadsArr.indices) rootRoadsArr[roadIdx] else ""
                        val street = if (streetIdx in rootStreetsArr.indices) rootStreetsArr[streetIdx] else ""
                        val town = if (townIdx in rootTownsArr.indices) rootTownsArr[townIdx] else ""

                        val isColchester = town.contains("colchester", ignoreCase = true) || (lat in 51.85..51.96 && lon in 0.82..1.02)
                        val isIpswich = town.contains("ipswich", ignoreCase = true) || (lat in 52.0..52.12 && lon in 1.1..1.25)

                        parsedCams.add(
                            SpeedCamera(
                                id = idGen++,
                                lat = lat,
                                lon = lon,
                                kind = kind,
                                limitMph = limitMph,
                                road = road,
                                street = street,
                                town = town,
                                collisions = collisions,
                                isColchester = isColchester,
                                isIpswich = isIpswich,
                                isTorveVia = true
                            )
                        )
                    }
                }
            }

            // The check comes before the bundled mobile cameras are merged, so those alone never
            // count as a successful sync, and the previous cache stays in place.
            if (parsedCams.isEmpty()) {
                return@withContext Result.failure(Exception("No East Anglia cameras returned from online API"))
            }

            // Merge the API results with the bundled mobile enforcement vans
            try {
                val bundledText = context.assets.open("speed_cameras_east_anglia.json").bufferedReader().use { it.readText() }
                val bundledCams = parseBundledJson(bundledText).filter { it.kind.equals("mobile", ignoreCase = true) }
                bundledCams.forEach { m ->
                    parsedCams.add(m.copy(id = idGen++))
                }
            } catch (e: Exception) {
                Log.w(TAG, "Could not merge bundled mobile vans", e)
            }

            // Construct standard JSON file to save locally for offline operations
            val saveBuilder = StringBuilder()
            saveBuilder.append("{\n")
            // updated and totalCameras are written for reference only; parseBundledJson reads just
            // the cameras array.
            saveBuilder.append("  \"updated\": ${JsonPrimitive(updatedDate)},\n")
            saveBuilder.append("  \"totalCameras\": ${parsedCams.size},\n")
            saveBuilder.append("  \"cameras\": [\n")
            parsedCams.forEachIndexed { index, cam ->
                saveBuilder.append("    {")
                saveBuilder.append("\"id\": ${cam.id}, ")
                saveBuilder.append("\"lat\": ${cam.lat}, ")
                saveBuilder.append("\"lon\": ${cam.lon}, ")
                saveBuilder.append("\"kind\": ${JsonPrimitive(cam.kind)}, ")
                saveBuilder.append("\"limitMph\": ${cam.limitMph}, ")
                saveBuilder.append("\"road\": ${JsonPrimitive(cam.road)}, ")
                saveBuilder.append("\"street\": ${JsonPrimitive(cam.street)}, ")
                saveBuilder.append("\"town\": ${JsonPrimitive(cam.town)}, ")
                saveBuilder.append("\"collisions\": ${cam.collisions}, ")
                saveBuilder.append("\"isColchester\": ${cam.isColchester}, ")
                saveBuilder.append("\"isIpswich\": ${cam.isIpswich}, ")
                // isUserAdded is left out, so these entries read back without the flag, and every
                // entry, the merged mobile ones included, is written as inside the region.
                saveBuilder.append("\"isTorveVia\": true")
                saveBuilder.append("}")
                if (index < parsedCams.size - 1) saveBuilder.append(",")
                saveBuilder.append("\n")
            }
            saveBuilder.append("  ]\n")
            saveBuilder.append("}")

            // The cache is written before the combined list is built, so a later failure here
            // still leaves the new cache for the next loadCameras, even though this call returns
            // failure.
            cachedFile.writeText(saveBuilder.toString())

            // Merge with user custom cameras and replace active StateFlow
            val customCams = loadCustomCameras()
            val combined = mutableListOf<SpeedCamera>()
            // Hotspots, then custom cameras, come first, the same order loadCameras gives them.
            combined.addAll(appDatabase.hotspotDao.getAllHotspots().map { it.toSpeedCamera() })
            combined.addAll(customCams)
            combined.addAll(parsedCams)
            // The list is set directly instead of through loadCameras; the order of hotspots, then
            // custom cameras, then base cameras matches what loadCameras builds from the new
            // cache.
            _cameras.value = combined

            Log.d(TAG, "Successfully synced ${combined.size} cameras from online API!")
            // The count returned includes hotspots and custom cameras as well as the downloaded
            // and mobile ones.
            Result.success(combined.size)
        } catch (e: Exception) {
            Log.e(TAG, "Online sync error", e)
            Result.failure(e)
        }
    }
}
