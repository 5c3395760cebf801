/*
 * Checks that DrawingExport.decode refuses each malformed PNG data URL with its own
 * IllegalArgumentException message, and that filename turns arbitrary text into a short .png name.
 * The png helper builds the smallest accepted image, which most cases alter in one place;
 * MainActivityTest reuses it.
 */
package fr.veltatra.lesdefisdeleana

import java.nio.ByteBuffer
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The smallest PNG that DrawingExport accepts: signature, IHDR and IEND (CRCs left at zero). */
internal fun png(width: Int, height: Int): ByteArray = ByteBuffer.allocate(45)
    .put(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    .putInt(13).put("IHDR".toByteArray()).putInt(width).putInt(height).put(byteArrayOf(8, 6, 0, 0, 0)).putInt(0)
    .putInt(0).put("IEND".toByteArray()).putInt(0)
    .array()

class DrawingExportTest {
    private fun url(bytes: ByteArray) = "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes)

    private fun rejected(dataUrl: String): String? =
        assertThrows(IllegalArgumentException::class.java) { DrawingExport.decode(dataUrl) }.message

    @Test
    fun rejectsEachMalformedPng() {
        assertEquals("Invalid drawing", rejected(url(png(1, 1)).replace("image/png", "image/jpeg")))
        assertEquals("Invalid drawing", rejected("data:image/png;base64," + "A".repeat(11_184_874)))
        // Dropping the last byte leaves 44 of the 45 bytes.
        assertEquals("Invalid PNG size", rejected(url(png(1, 1).copyOf(44))))
        assertEquals("Invalid PNG signature", rejected(url(png(1, 1).also { it[1] = 'J'.code.toByte() })))
        // Byte 11 is the low byte of the IHDR length field, so 13 becomes 12.
        assertEquals("Invalid PNG structure", rejected(url(png(1, 1).also { it[11] = 12 })))
        assertEquals("Invalid PNG structure", rejected(url(png(1, 1) + 0)))
        // Byte 12 starts the chunk type, turning IHDR into iHDR.
        assertEquals("Missing PNG header", rejected(url(png(1, 1).also { it[12] = 'i'.code.toByte() })))
        assertEquals("Drawing dimensions exceeded", rejected(url(png(1, 4097))))
    }

    @Test
    fun cleansFileNames() {
        assertEquals("Ma maison.png", DrawingExport.filename("Ma maison.PNG"))
        assertEquals("Mamaison.png", DrawingExport.filename("Ma/ma\\is:o*n?\"<>|\u0007.png"))
        // Eighty characters are cut to seventy before the extension is added.
        assertEquals("a".repeat(70) + ".png", DrawingExport.filename("a".repeat(80)))
        // When nothing usable remains, the default name is used.
        assertEquals("Mon-dessin-Eleana.png", DrawingExport.filename("/:*"))
    }
}
