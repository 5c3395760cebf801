/*
 * Checks that a PNG data URL decodes to a PNG of bounded size and dimensions, throwing
 * IllegalArgumentException otherwise, and turns a caller-given name into a file name ending in
 * .png.
 */
package fr.veltatra.lesdefisdeleana

import java.nio.ByteBuffer
import java.util.Base64

internal object DrawingExport {
    private const val PREFIX = "data:image/png;base64,"
    private const val MAX_BYTES = 8 * 1024 * 1024

    fun decode(dataUrl: String): ByteArray {
        require(dataUrl.startsWith(PREFIX) && dataUrl.length <= 11_184_874) {
            "Invalid drawing"
        }
        val bytes = Base64.getDecoder().decode(dataUrl.substring(PREFIX.length))
        // The 45-byte floor keeps every fixed-offset read below, up to byte 23 and from size - 8,
        // inside the array.
        require(bytes.size in 45..MAX_BYTES) { "Invalid PNG size" }
        val signature = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
        require(signature.indices.all { bytes[it] == signature[it] }) { "Invalid PNG signature" }
        // Length 13 must open the first chunk, and IEND must sit four bytes before the end, ahead
        // of its CRC.
        require(ByteBuffer.wrap(bytes, 8, 4).int == 13 && String(bytes, bytes.size - 8, 4, Charsets.US_ASCII) == "IEND") { "Invalid PNG structure" }
        require(String(bytes, 12, 4, Charsets.US_ASCII) == "IHDR") { "Missing PNG header" }
        ByteBuffer.wrap(bytes, 16, 8).run {
            val width = int
            val height = int
            require(width in 1..4096 && height in 1..4096) { "Drawing dimensions exceeded" }
        }
        return bytes
    }

    fun filename(value: String): String {
        // Example: "  Chat:1.png" loses .png and the colon, then is trimmed, giving Chat1.png.
        val cleaned = value.removeSuffix(".png").removeSuffix(".PNG")
            .replace(Regex("""[\\/:*?"<>|\p{Cntrl}]+"""), "")
            .trim()
            .take(70)
        return "${cleaned.ifEmpty { "Mon-dessin-Eleana" }}.png"
    }
}
