package stubs

/**
 * Stand-in for the OBD dongle (the ESP32-S3 "dongle_s3" on the car's OBD port): an HTTP device serving live telemetry.
 */
class ObdDongle : StubServer() {
    init {
    }
}
