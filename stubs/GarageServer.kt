package stubs

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Stand-in for the garage server, the home server the app syncs with (its hotspot feed is also what the
 * funnel host and the LAN address serve). Each endpoint is one route; what it holds is in fields.
 * - `GET /hotspots.json`: the GeoJSON FeatureCollection network/HotspotSyncManager parses, built from [hotspots].
 * Setting [failWith] makes every endpoint answer that HTTP status instead.
 */
class GarageServer : StubServer() {
    /** A mobile-camera site as the server keeps it. */
    class Hotspot(
        val id: String, val road: String, val lat: Double, val lon: Double, val speedLimit: Int = 30,
        val tier: String = "APPROVED_SITE", val riskScore: Int = 1, val deployments: Int = 0, val notes: String = ""
    )

    val hotspots = CopyOnWriteArrayList<Hotspot>()
    @Volatile var failWith: Int? = null

    val hotspotsUrl: String get() = "$url/hotspots.json"

    init {
        serve("/hotspots.json") { json(hotspotFeatures()) }
    }

    /** [route], answering [failWith] while it is set. */
    private fun serve(prefix: String, handler: (Call) -> Reply) =
        route(prefix) { call -> failWith?.let { text("garage server error", it) } ?: handler(call) }

    private fun hotspotFeatures(): String = buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            hotspots.forEach { h ->
                addJsonObject {
                    put("type", "Feature")
                    putJsonObject("geometry") {
                        put("type", "Point")
                        putJsonArray("coordinates") { add(h.lon); add(h.lat) }
                    }
                    putJsonObject("properties") {
                        put("id", h.id); put("road", h.road); put("speed_limit", h.speedLimit); put("tier", h.tier)
                        put("risk_score", h.riskScore); put("deployments", h.deployments); put("notes", h.notes)
                    }
                }
            }
        }
    }.toString()
}
