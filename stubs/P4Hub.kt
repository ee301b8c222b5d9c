package stubs

/**
 * Stand-in for the P4 hub (the ESP32-P4 "civic-ai-hub" in the car): an HTTP device on the car's network.
 */
class P4Hub : StubServer() {
    init {
    }
}
