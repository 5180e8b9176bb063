/*
 * Checks the app's NFC tag service two ways: end to end, where an onboarded phone's tag service is
 * tapped and the app's reader must return that user's profile link, and at the byte level, where
 * hex command APDUs go straight into processCommandApdu and each reply is compared as hex. The
 * byte-level commands run in order, because each select changes what the following reads return.
 */
package com.ixverix.stocktapandroid

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import com.ixverix.stocktapandroid.core.nfc.StockTapTagService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.NfcStub

@RunWith(RobolectricTestRunner::class)
class NfcTagTest {
    @get:Rule val rule = phoneRule()

    @Test fun tagServiceAnswersTheType4ReaderWithTheSignedInProfileUrl() {
        NfcStub.enable()
        val phone = Phone(rule)
        val me = StandIns.newUser("tag")
        phone.onboard(me)
        NfcStub.tap(Robolectric.setupService(StockTapTagService::class.java))
        assertEquals("https://links.example/u/$me", runBlocking { StockTapApplication.graph(phone.activity).nfc.readUrl() })
    }

    @Test fun apduExchangeFollowsTheType4TagRules() {
        val tag = Robolectric.setupService(StockTapTagService::class.java)
        val url = "https://links.example/u/bob"
        StockTapTagService.setTagUrl(tag, url)
        // Turns each pair of hex digits into one byte, passes no extras, and hex-encodes the reply
        // so it can be compared as text.
        fun send(apdu: String) = tag.processCommandApdu(apdu.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), null).hex()
        val ndef = NdefMessage(arrayOf(NdefRecord.createUri(url))).toByteArray()
        // The NDEF length as two hex digits; the reads below use it as a one-byte length, so the
        // message must stay under 256 bytes.
        val size = "%02x".format(ndef.size)
        assertEquals("6a82", send("00b0000002"))                       // no file selected yet
        assertEquals("6a82", send("00a4040007a000000003101000"))       // another application's AID
        assertEquals("9000", send("00a4040007d276000085010100"))       // the NDEF Tag Application
        assertEquals("6a82", send("00a4000c02e105"))                   // unknown file
        assertEquals("9000", send("00a4000c02e103"))
        assertEquals("000f2000ff00ff0406e10410020000" + "9000", send("00b000000f"))
        assertEquals("9000", send("00a4000c02e104"))
        // The NDEF file starts with the message length in two bytes, so reading two bytes at
        // offset 0 gives 00 followed by the size.
        assertEquals("00${size}9000", send("00b0000002"))
        assertEquals(ndef.hex() + "9000", send("00b00002$size"))
        // Offset 5 is byte 3 of the message, past the two length bytes, and asking for 255 bytes
        // returns only what is left.
        assertEquals(ndef.copyOfRange(3, ndef.size).hex() + "9000", send("00b00005ff"))   // clipped at the end
        // Offset ndef.size + 3 lies beyond the file's ndef.size + 2 bytes, so even a one-byte read
        // is refused.
        assertEquals("6b00", send("00b000%02x01".format(ndef.size + 3)))                  // past the end
        assertEquals("6d00", send("00ca000000"))                       // unknown instruction
        assertEquals("6d00", send("00a4"))                             // too short
        StockTapTagService.setTagUrl(tag, null)
        assertEquals("00009000", send("00b0000002"))                   // signed out: empty NDEF file
    }

    /**
     * Negative bytes still print as two digits, e.g. -1 gives ff.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
