// Stands in for the phone's Android Keystore: an "AndroidKeyStore" security provider holding software EC keys in memory.
package stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers what DeviceKeyService asks: KeyPairGenerator "EC" with a KeyGenParameterSpec (no StrongBox here, so the
 * StrongBox attempt fails as on a phone without one), KeyStore load/containsAlias/getKey/getCertificate/deleteEntry.
 * The private key is a plain software key (from the first EC provider: Conscrypt under Robolectric, else SunEC), so
 * the default Signature "SHA256withECDSA" signs with it. There is no KeyFactory: DeviceKeyService's KeyInfo lookup
 * fails and it reports the key as not hardware-backed (software).
 */
object KeyStoreStub {
    private const val NAME = "AndroidKeyStore"
    internal val keys = ConcurrentHashMap<String, KeyPair>()

    /** Registers the provider (once per sandbox; a provider left by an earlier sandbox is replaced). */
    fun install() {
        if (Security.getProvider(NAME)?.javaClass == AndroidKeyStore::class.java) return
        Security.removeProvider(NAME)
        Security.addProvider(AndroidKeyStore())
    }

    /** Forgets every key, as a new phone. */
    fun clear() = keys.clear()

    private class AndroidKeyStore : Provider(NAME, "1.0", "software EC keys in memory") {
        init {
            putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store()
            })
            putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Generator()
            })
        }
    }

    private class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) {
            throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("No StrongBox on this device")
            val pair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            keys[spec.keystoreAlias] = pair
            return pair
        }
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        /**
         * Unlike Android Keystore keys, whose encoded form is null, this private key is an
         * ordinary software key and exposes its bytes.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificateAlias(cert: Certificate): String? = keys.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * A real Android Keystore gives a creation date here; this one always throws.
         */
        override fun engineGetCreationDate(alias: String): Date = throw UnsupportedOperationException()
        /**
         * Importing keys is refused here, though Android Keystore accepts imported key entries.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { throw UnsupportedOperationException() }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) { throw UnsupportedOperationException() }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { throw UnsupportedOperationException() }
        override fun engineStore(stream: OutputStream?, password: CharArray?) { throw UnsupportedOperationException() }
    }

    /** Carries only the public key (no X.509 encoding). */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("software") {
        override fun getPublicKey() = key
        /**
         * This is the public key's own encoding, not the DER of a certificate as a real Android
         * Keystore entry returns.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) { throw UnsupportedOperationException() }
        override fun verify(key: PublicKey?, sigProvider: String?) { throw UnsupportedOperationException() }
        override fun toString() = "PublicKeyCertificate($key)"
    }
}
