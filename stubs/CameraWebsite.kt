package stubs

import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Stand-in for the public speed-camera website. `GET /data/cameras.json` answers the lookups-and-rows
 * payload SpeedCameraRepository.syncFromPublicWebsite parses: the lookup tables "kinds", "roads",
 * "streets", "towns" and one row `[lat, lon, kind, limit, road, street, town, collisions]` (indexes into
 * the tables) per camera in [cameras]. Setting [failWith] makes it answer that HTTP status instead.
 */
class CameraWebsite : StubServer() {
    class Camera(
        val lat: Double, val lon: Double, val kind: String, val limitMph: Int,
        val road: String, val street: String, val town: String, val collisions: Int = 0
    )

    val cameras = CopyOnWriteArrayList<Camera>()
    @Volatile var updated: String = LocalDate.now().toString()
    @Volatile var failWith: Int? = null

    val camerasUrl: String get() = "$url/data/cameras.json"

    init {
        route("/data/cameras.json") { failWith?.let { text("website error", it) } ?: json(payload()) }
    }

    private fun payload(): String {
        val cams = cameras.toList()
        val tables = listOf<(Camera) -> String>({ it.kind }, { it.road }, { it.street }, { it.town })
            .map { field -> cams.map(field).distinct() }
        return buildJsonObject {
            put("updated", updated)
            listOf("kinds", "roads", "streets", "towns").forEachIndexed { i, name ->
                putJsonArray(name) { tables[i].forEach { add(it) } }
            }
            putJsonArray("rows") {
                cams.forEach { c ->
                    addJsonArray {
                        add(c.lat); add(c.lon); add(tables[0].indexOf(c.kind)); add(c.limitMph)
                        add(tables[1].indexOf(c.road)); add(tables[2].indexOf(c.street)); add(tables[3].indexOf(c.town))
                        add(c.collisions)
                    }
                }
            }
        }.toString()
    }
}
