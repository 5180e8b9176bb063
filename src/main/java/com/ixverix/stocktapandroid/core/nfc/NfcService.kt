package com.ixverix.stocktapandroid.core.nfc

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * NDEF over NfcAdapter reader mode: read the StockTap URL from a scanned tag and write it to
 * the next tag tapped. Reader mode is enabled here and the tag I/O runs on the IO dispatcher.
 */
class NfcService(
    private val context: Context,
    /** Resolves the current foreground Activity (reader mode is bound to it). */
    private val activityProvider: () -> Activity?,
) {
    private val adapter: NfcAdapter?
        get() = NfcAdapter.getDefaultAdapter(context)

    val availability: NfcAvailability
        get() {
            val adapter = adapter ?: return NfcAvailability.UNSUPPORTED
            return if (adapter.isEnabled) NfcAvailability.AVAILABLE else NfcAvailability.DISABLED
        }

    /** True when this device can emulate an NFC card. */
    val supportsCardEmulation: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)

    /** Reads the StockTap URL from the next tag tapped. Suspends until a tag is scanned. */
    suspend fun readUrl(): String = withTag { tag ->
        readUrlFrom(tag) ?: throw NfcException.InvalidPayload()
    }

    /** Writes [url] to the next tag tapped as an NDEF URL record. */
    suspend fun writeUrl(url: String) = withTag { tag ->
        val message = NdefMessage(arrayOf(NdefRecord.createUri(url)))
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            ndef.connect()
            try {
                if (!ndef.isWritable) throw NfcException.NotWritable()
                // Checks capacity first so an oversized write fails with a clear message and not
                // an I/O error.
                if (ndef.maxSize < message.toByteArray().size) {
                    throw NfcException.Failed("This tag is too small for a StockTap code.")
                }
                ndef.writeNdefMessage(message)
            } finally {
                ndef.close()
            }
        } else {
            // A tag with neither Ndef nor NdefFormatable cannot take an NDEF message.
            val formatable = NdefFormatable.get(tag) ?: throw NfcException.NotWritable()
            formatable.connect()
            try {
                // Formatting writes the message in the same step, so no separate write is needed.
                formatable.format(message)
            } finally {
                formatable.close()
            }
        }
    }

    /** Waits for the next tag, runs [handler] off the main thread, and stops reader mode either way. */
    private suspend fun <T> withTag(handler: (Tag) -> T): T {
        val nfc = adapter ?: throw NfcException.Unavailable()
        if (!nfc.isEnabled) throw NfcException.Disabled()
        val activity = activityProvider() ?: throw NfcException.Unavailable()

        val tag = suspendCancellableCoroutine<Tag> { continuation ->
            val callback = NfcAdapter.ReaderCallback { discovered ->
                if (continuation.isActive) continuation.resume(discovered)
            }
            activity.runOnUiThread {
                try {
                    nfc.enableReaderMode(
                        activity, callback,
                        NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                            NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V,
                        null,
                    )
                } catch (e: Exception) {
                    // Cancellation may race the UI-thread post, so resume only while still
                    // waiting.
                    if (continuation.isActive) {
                        continuation.resumeWithException(NfcException.Failed(e.message ?: "Couldn't start NFC."))
                    }
                }
            }
            // Cancelling before a tag arrives would otherwise leave reader mode on.
            continuation.invokeOnCancellation {
                activity.runOnUiThread { runCatching { nfc.disableReaderMode(activity) } }
            }
        }

        try {
            // Tag I/O blocks, so it runs on IO instead of the reader callback's thread.
            return withContext(Dispatchers.IO) { handler(tag) }
        } finally {
            // Reader mode is turned off after the handler finishes or throws, and on the UI thread
            // because the Activity owns it.
            activity.runOnUiThread { runCatching { nfc.disableReaderMode(activity) } }
        }
    }

    /** Tries to read a StockTap URL, preferring a classic NDEF tag and falling back to IsoDep Type 4. */
    private fun readUrlFrom(tag: Tag): String? {
        // Tags Android exposes as NDEF.
        Ndef.get(tag)?.let { ndef ->
            val cached = ndef.cachedNdefMessage
                ?: try {
                    ndef.connect()
                    ndef.ndefMessage
                } catch (e: Exception) {
                    null
                } finally {
                    runCatching { ndef.close() }
                }
            // A readable NDEF tag with no usable URL still falls through to the IsoDep path.
            cached?.let { urlFrom(it) }?.let { return it }
        }
        // NDEF Type 4 tags over IsoDep.
        IsoDep.get(tag)?.let { return readType4(it) }
        return null
    }

    /** Reads an NDEF Type 4 tag via the NDEF Tag Application + file protocol over raw APDUs. */
    private fun readType4(isoDep: IsoDep): String? {
        return try {
            isoDep.connect()
            // Timeout in milliseconds for each transceive call.
            isoDep.timeout = 2000
            if (!isStatusOk(isoDep.transceive(StockTapTagService.SELECT_AID_APDU))) return null
            if (!isStatusOk(isoDep.transceive(StockTapTagService.selectFile(StockTapTagService.NDEF_FILE_ID)))) return null

            // The file begins with a 2-byte big-endian length of the NDEF message.
            val lenResponse = isoDep.transceive(StockTapTagService.readBinary(0, 2))
            if (!isStatusOk(lenResponse) || lenResponse.size < 4) return null
            // Status word 90 00 follows the two data bytes, so a valid reply is at least 4 bytes; the
            // first two hold the length, e.g. 0x01 0x2C gives 300.
            val messageLength = ((lenResponse[0].toInt() and 0xFF) shl 8) or (lenResponse[1].toInt() and 0xFF)
            // Zero means an empty NDEF file; the 4096 cap bounds the buffer allocated from a
            // tag-supplied length.
            if (messageLength <= 0 || messageLength > 4096) return null

            val message = ByteArray(messageLength)
            var read = 0
            while (read < messageLength) {
                // Reads at most 200 bytes per READ BINARY, so a 300-byte message takes chunks of 200
                // then 100.
                val chunk = minOf(200, messageLength - read)
                // Offset 2 skips the length prefix, so message byte n sits at file offset n + 2.
                val response = isoDep.transceive(StockTapTagService.readBinary(2 + read, chunk))
                // Each reply must carry the full chunk plus the 2-byte status word; a short read
                // aborts rather than leaving a gap.
                if (!isStatusOk(response) || response.size < chunk + 2) return null
                System.arraycopy(response, 0, message, read, chunk)
                read += chunk
            }
            urlFrom(NdefMessage(message))
        } catch (e: Exception) {
            null
        } finally {
            runCatching { isoDep.close() }
        }
    }

    private fun isStatusOk(bytes: ByteArray): Boolean =
        bytes.size >= 2 &&
            bytes[bytes.size - 2] == 0x90.toByte() && bytes[bytes.size - 1] == 0x00.toByte()

    private fun urlFrom(message: NdefMessage): String? {
        for (record in message.records) {
            // A URI record (or one Android can turn into a URI) wins over a text record that comes
            // later.
            record.toUri()?.toString()?.let { return it }
            if (record.tnf == NdefRecord.TNF_WELL_KNOWN && record.type.contentEquals(NdefRecord.RTD_TEXT)) {
                val payload = record.payload
                if (payload.isEmpty()) continue
                val status = payload[0].toInt()
                // Bits 0-5 of the status byte give the language code length; the text starts after
                // it and the status byte itself.
                val languageLength = status and 0x3F
                // Assumes UTF-8 text records, since bit 7 of the status byte is never checked.
                val text = String(
                    payload, languageLength + 1, payload.size - 1 - languageLength, Charsets.UTF_8,
                )
                // Only text that looks like a link is accepted, so plain text records are skipped.
                if (text.startsWith("http", ignoreCase = true) ||
                    text.startsWith("stocktap:", ignoreCase = true)
                ) {
                    return text
                }
            }
        }
        return null
    }
}
