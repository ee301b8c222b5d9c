package stubs

/**
 * Stand-in for the OBD dongle (the ESP32-S3 "dongle_s3" on the car's OBD port): an HTTP device serving live telemetry.
 * - `GET /api/version`, `POST /update`: as every car node ([CarNode]), device "dongle_s3".
 */
class ObdDongle(version: Int = 1) : CarNode("dongle_s3", version) {
    init {
    }
}
