package stubs

/**
 * Stand-in for the P4 hub (the ESP32-P4 "civic-ai-hub" in the car): an HTTP device on the car's network.
 * - `GET /api/version`, `POST /update`: as every car node ([CarNode]), device "p4_hub".
 * - `GET /api/time?epoch=<unix s>`: sets the hub's clock, kept in [clockEpoch]; answers `{"ok":true,"epoch":N}`.
 */
class P4Hub(version: Int = 1) : CarNode("p4_hub", version) {
    // Clock sync (hub status)
    @Volatile var clockEpoch: Long? = null

    init {
        route("/api/time") { call ->
            call.query["epoch"]?.toLongOrNull()?.let { clockEpoch = it; json("""{"ok":true,"epoch":$it}""") }
                ?: json("""{"ok":false}""", 400)
        }
    }
}
