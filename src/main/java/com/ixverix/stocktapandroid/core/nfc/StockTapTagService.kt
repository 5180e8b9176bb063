/*
 * Emulates a read-only NFC tag over host card emulation. A reader selects the application by AID,
 * then selects the capability container or the NDEF file by ID, then reads it in chunks with READ
 * BINARY. The only state is selectedFile, and any AID select or deactivation clears it, so a file
 * must be selected again before reading. The NDEF file is rebuilt on each read from the URL that
 * setTagUrl stores in shared preferences. Companion helpers build the same select and read
 * commands the service accepts.
 */
package com.ixverix.stocktapandroid.core.nfc

import android.content.Context
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import kotlin.math.min

/**
 * Implements the ISO-DEP / NFC Forum Type 4 static-tag subset: AID select, CC read, and NDEF read.
 */
class StockTapTagService : HostApduService() {
    /**
     * Holds the ID from the last successful file select; while null, every read answers
     * file-not-found.
     */
    private var selectedFile: ByteArray? = null

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        // Fewer than four bytes can't hold class, instruction, P1 and P2, so such commands get the
        // unknown status.
        if (commandApdu == null || commandApdu.size < 4) return STATUS_UNKNOWN

        // Masking turns the signed byte into 0..255 so it compares correctly with 0xa4 and 0xb0.
        val instruction = commandApdu[1].toInt() and 0xff
        val p1 = commandApdu[2].toInt() and 0xff

        return when {
            instruction == 0xa4 && p1 == 0x04 -> {
                // Any AID select, even one that fails, drops the file selected before it.
                selectedFile = null
                // Accepts the exact 13-byte command or any command whose bytes 5..11 match the
                // AID; the same select without its trailing Le byte is 12 bytes and passes the
                // second test.
                val selectedAid = commandApdu.contentEquals(SELECT_AID_APDU) ||
                    commandApdu.size >= 12 && commandApdu.copyOfRange(5, 12).contentEquals(NDEF_AID)
                if (selectedAid) STATUS_OK else STATUS_FILE_NOT_FOUND
            }
            // The size check guarantees the two file-ID bytes after Lc exist; P2 is not checked.
            instruction == 0xa4 && p1 == 0x00 && commandApdu.size >= 7 -> {
                val fileId = commandApdu.copyOfRange(5, 7)
                if (fileId.contentEquals(CC_FILE_ID) || fileId.contentEquals(NDEF_FILE_ID)) {
                    selectedFile = fileId
                    STATUS_OK
                } else {
                    STATUS_FILE_NOT_FOUND
                }
            }
            instruction == 0xb0 -> {
                val file = selectedFile ?: return STATUS_FILE_NOT_FOUND
                // P1 and P2 form a big-endian offset, e.g. P1 0x01 and P2 0x02 give 258.
                val offset = ((commandApdu[2].toInt() and 0xff) shl 8) or (commandApdu[3].toInt() and 0xff)
                // A command with no Le byte asks for 256 bytes, and Le 0 also means 256.
                val requested = if (commandApdu.size >= 5) commandApdu[4].toInt() and 0xff else 256
                val length = if (requested == 0) 256 else requested
                val data = if (file.contentEquals(CC_FILE_ID)) CAPABILITY_CONTAINER else ndefFile()
                // An offset equal to data.size passes and returns only the OK status; only offsets
                // past the end are rejected.
                if (offset > data.size) return STATUS_WRONG_OFFSET
                // Clips the read at the end of the file, e.g. a 20-byte file read at offset 15
                // with Le 255 returns 5 bytes and then the OK status.
                data.copyOfRange(offset, min(data.size, offset + length)) + STATUS_OK
            }
            else -> STATUS_UNKNOWN
        }
    }

    override fun onDeactivated(reason: Int) {
        // A new reader session therefore starts with no file selected.
        selectedFile = null
    }

    private fun ndefFile(): ByteArray {
        // With no stored URL the file is only a zero length prefix, which is an empty NDEF
        // message.
        val url = tagUrl(this) ?: return byteArrayOf(0x00, 0x00)
        val ndefMessage = NdefMessage(arrayOf(NdefRecord.createUri(url))).toByteArray()
        // Two-byte big-endian length before the message, e.g. a 300-byte message gives 0x01 0x2C.
        val prefix = byteArrayOf(
            ((ndefMessage.size shr 8) and 0xff).toByte(),
            (ndefMessage.size and 0xff).toByte(),
        )
        return prefix + ndefMessage
    }

    companion object {
        /**
         * setTagUrl writes this key and tagUrl reads it, and the service calls tagUrl on every
         * NDEF read.
         */
        private const val PREFS = "stocktap.tag"
        private const val KEY_URL = "url"

        val NDEF_AID = byteArrayOf(0xd2.toByte(), 0x76, 0x00, 0x00, 0x85.toByte(), 0x01, 0x01)
        val CC_FILE_ID = byteArrayOf(0xe1.toByte(), 0x03.toByte())
        val NDEF_FILE_ID = byteArrayOf(0xe1.toByte(), 0x04.toByte())
        // CCLEN 15, mapping version 2.0, MLe 255, MLc 255, then the NDEF file control TLV: file
        // E104, at most 4098 bytes (the 2-byte length plus the reader's 4096-byte cap), read and
        // write access 00.
        val CAPABILITY_CONTAINER = byteArrayOf(
            0x00, 0x0f, 0x20, 0x00, 0xff.toByte(), 0x00, 0xff.toByte(),
            0x04, 0x06, 0xe1.toByte(), 0x04, 0x10, 0x02, 0x00, 0x00,
        )
        /**
         * 13 bytes: header, Lc 7, the AID and Le 0, compared byte for byte in processCommandApdu.
         */
        val SELECT_AID_APDU =
            byteArrayOf(0x00, 0xa4.toByte(), 0x04, 0x00, 0x07) + NDEF_AID + byteArrayOf(0x00)

        fun selectFile(fileId: ByteArray): ByteArray =
            byteArrayOf(0x00, 0xa4.toByte(), 0x00, 0x0c, 0x02) + fileId

        /**
         * The length is cut to one byte, so 256 becomes 0, which the service reads back as 256.
         */
        fun readBinary(offset: Int, length: Int): ByteArray =
            byteArrayOf(0x00, 0xb0.toByte(), (offset shr 8).toByte(), offset.toByte(), length.toByte())

        fun setTagUrl(context: Context, url: String?) {
            val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            // A null url removes the key, so reads fall back to the empty message.
            if (url == null) editor.remove(KEY_URL) else editor.putString(KEY_URL, url)
            editor.apply()
        }

        fun tagUrl(context: Context): String? =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URL, null)

        private val STATUS_OK = byteArrayOf(0x90.toByte(), 0x00.toByte())
        private val STATUS_FILE_NOT_FOUND = byteArrayOf(0x6a.toByte(), 0x82.toByte())
        private val STATUS_WRONG_OFFSET = byteArrayOf(0x6b.toByte(), 0x00.toByte())
        private val STATUS_UNKNOWN = byteArrayOf(0x6d.toByte(), 0x00.toByte())
    }
}
