// Stand-in for an identity document's chip (an eMRTD), which can't be had here: a Robolectric shadow
// of IsoDep (a test source root), which tests name in @Config(shadows = ...) so that a found chip
// answers IsoDep.transceive. It holds the eMRTD application with one file, EF.DG1 (id 0101): tag 61
// holding tag 5F1F, a made-up passport's codeline (CODELINE). It carries out the commands it is
// sent: SELECT of the application by its AID, SELECT of one of the application's files by id, READ
// BINARY of the selected file from an offset, up to Le bytes (256 for 00). Each answer ends with its
// status word: 90 00 done, 6A 82 application or file not found, 69 86 no file selected, 6D 00 any
// other instruction. There is no access control (BAC/PACE) and no secure messaging.
package standin

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ChipStandIn : ShadowIsoDep() {

    private var application = false
    private var file: ByteArray? = null

    @Implementation
    override fun transceive(data: ByteArray): ByteArray {
        val instruction = data[1].toInt() and 0xFF
        val p1 = data[2].toInt() and 0xFF
        val lc = if (data.size > 5) data[4].toInt() and 0xFF else 0
        val body = data.copyOfRange(minOf(5, data.size), minOf(5 + lc, data.size))
        return when {
            instruction == 0xA4 && p1 == 0x04 -> {
                application = body.contentEquals(EMRTD_APPLICATION)
                file = null
                if (application) DONE else NOT_FOUND
            }
            instruction == 0xA4 && p1 == 0x02 -> {
                file = FILES[body.fold(0) { id, b -> (id shl 8) or (b.toInt() and 0xFF) }]?.takeIf { application }
                if (file != null) DONE else NOT_FOUND
            }
            instruction == 0xB0 -> {
                val selected = file ?: return byteArrayOf(0x69, 0x86.toByte())
                val offset = minOf((p1 shl 8) or (data[3].toInt() and 0xFF), selected.size)
                val length = (data[4].toInt() and 0xFF).takeIf { it != 0 } ?: 256
                selected.copyOfRange(offset, minOf(offset + length, selected.size)) + DONE
            }
            else -> byteArrayOf(0x6D, 0x00)
        }
    }

    companion object {
        private const val CODELINE = "P<UTODURAND<<ANNE<MARIE<<<<<<<<<<<<<<<<<<<<<" + "14XK520937UTO8604123F3109075<<<<<<<<<<<<<<04"
        private val EMRTD_APPLICATION = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x02, 0x47, 0x10, 0x01)
        private val DG1 = byteArrayOf(0x61, (CODELINE.length + 3).toByte(), 0x5F, 0x1F, CODELINE.length.toByte()) + CODELINE.toByteArray(Charsets.US_ASCII)
        private val FILES = mapOf(0x0101 to DG1)
        private val DONE = byteArrayOf(0x90.toByte(), 0x00)
        private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
    }
}
