package stubs

/**
 * Stand-in for the watch HUD (the ESP32-C3 "watch_c3"): an HTTP device.
 */
class Watch : StubServer() {
    init {
    }
}
