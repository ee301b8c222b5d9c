package stubs

/**
 * Stand-in for the watch HUD (the ESP32-C3 "watch_c3"): an HTTP device.
 * - `GET /api/version`, `POST /update`: as every car node ([CarNode]), device "watch_c3".
 */
class Watch(version: Int = 1) : CarNode("watch_c3", version)
