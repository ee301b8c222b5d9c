package stubs

/**
 * Base of the car-node stand-ins (P4Hub, ObdDongle, Watch): ESP32 devices on the car's network that report
 * their firmware and take an over-the-air update. A firmware image here is a file whose first line is
 * "<device> firmware v<version>" and whose rest is padding ([image] builds one; GarageServer serves them).
 * - `GET /api/version`: `{"device": <name>, "version": <version>}`.
 * - `POST /update`: multipart/form-data with the image in the part named `update`. An image for this device
 *   is flashed: [version] becomes the one its first line names, answered `{"ok":true,"version":N}`; any other
 *   upload is refused with 400 and the version stays.
 */
abstract class CarNode(val device: String, @Volatile var version: Int) : StubServer() {
    init {
        route("/api/version") { json("""{"device":"$device","version":$version}""") }
        route("/update") { call -> flash(call) }
    }

    private fun flash(call: Call): Reply {
        val boundary = call.headers["content-type"].orEmpty().substringAfter("boundary=", "")
        // ISO-8859-1 maps each byte to one char and back, so the image's bytes pass through the multipart text.
        val part = String(call.body, Charsets.ISO_8859_1).split("--$boundary")
            .firstOrNull { boundary.isNotEmpty() && it.substringBefore("\r\n\r\n").contains("name=\"update\"") }
            ?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")
        val (image, flashed) = part?.let { header(it.toByteArray(Charsets.ISO_8859_1)) }
            ?: return json("""{"ok":false,"error":"no firmware image in part 'update'"}""", 400)
        if (image != device) return json("""{"ok":false,"error":"image is for $image"}""", 400)
        version = flashed
        return json("""{"ok":true,"version":$version}""")
    }

    companion object {
        /** A firmware image of [version] for [device], padded to [size] bytes. */
        fun image(device: String, version: Int, size: Int = 12_000): ByteArray =
            "$device firmware v$version\n".toByteArray().copyOf(size)

        /** The (device, version) an image's first line names, or null for a file that is no image. */
        fun header(image: ByteArray): Pair<String, Int>? =
            Regex("^(\\S+) firmware v(\\d+)\n").find(String(image, Charsets.ISO_8859_1))?.let { it.groupValues[1] to it.groupValues[2].toInt() }
    }
}
