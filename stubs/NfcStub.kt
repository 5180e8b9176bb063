// Stands in for the phone's NFC radio under Robolectric: an adapter that is present and on (with host card emulation),
// and a tap that hands NfcService's reader another phone's StockTapTagService as an IsoDep (Type 4) tag.
package stubs

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.cardemulation.HostApduService
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.ixverix.stocktapandroid.core.nfc.StockTapTagService
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

object NfcStub {
    internal val peers: MutableMap<Tag, HostApduService> = Collections.synchronizedMap(WeakHashMap())
    @Volatile internal var nearby: Tag? = null
    private var phones = 0

    /** NFC hardware present and on, with host card emulation. */
    fun enable(context: Context = RuntimeEnvironment.getApplication()) {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
    }

    /** Another phone's tag service, with its own storage, serving [url] (as its app sets it for its signed-in user). */
    fun otherPhone(url: String?): StockTapTagService {
        val storage = PhoneStorage(RuntimeEnvironment.getApplication(), "phone${++phones}.")
        StockTapTagService.setTagUrl(storage, url)
        return StockTapTagService().also {
            ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
                .apply { isAccessible = true }.invoke(it, storage)
        }
    }

    /** Brings [tagService]'s phone near: the reader NfcService has on (or turns on next) discovers it. */
    fun tap(tagService: HostApduService, context: Context = RuntimeEnvironment.getApplication()) {
        // Every tap shows the same tag ID.
        val tag = Tag.createMockTag(byteArrayOf(0x08, 0x53, 0x54, 0x41), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        peers[tag] = tagService
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(context))
        if (adapter.isInReaderMode) adapter.dispatchTagDiscovered(tag) else nearby = tag
    }

    /** The intent Android delivers when a tag carrying [url] is discovered outside reader mode. */
    fun ndefIntent(url: String): Intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(url))
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(arrayOf(NdefRecord.createUri(url)))))

    /**
     * Only shared preferences are kept apart per phone; files and databases stay shared with the
     * app under test.
     */
    private class PhoneStorage(base: Context, private val prefix: String) : ContextWrapper(base) {
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            super.getSharedPreferences(prefix + name, mode)
    }
}

/** Delivers a tag brought near before reader mode was on, once it is. */
@Implements(NfcAdapter::class)
class ShadowNfcRadio : ShadowNfcAdapter() {
    @Implementation
    override fun enableReaderMode(activity: Activity?, callback: NfcAdapter.ReaderCallback?, flags: Int, extras: Bundle?) {
        super.enableReaderMode(activity, callback, flags, extras)
        NfcStub.nearby?.let { NfcStub.nearby = null; dispatchTagDiscovered(it) }
    }
}

/** IsoDep whose APDUs the tapped phone's HostApduService answers. */
@Implements(IsoDep::class)
class ShadowPeerIsoDep : ShadowIsoDep() {
    @RealObject private lateinit var isoDep: IsoDep

    @Implementation
    override fun transceive(data: ByteArray?): ByteArray? =
        NfcStub.peers[isoDep.tag]?.processCommandApdu(data, null) ?: super.transceive(data)
}
