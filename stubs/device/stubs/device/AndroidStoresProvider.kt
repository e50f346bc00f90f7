// Stand-in for Android's key and CA stores, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" that serves the key stores "AndroidKeyStore" and "AndroidCAStore" and the
// KeyGenerator "AES". Keys are made from a KeyGenParameterSpec's alias and size and kept for the life
// of the process; the CA store holds the certificates installed on the device. The host (the tests
// and the start) registers it before the app runs, as Android registers its own.
package stubs.device

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidStoresProvider : Provider(NAME, "1.0", "Android's key and CA stores (stand-in)") {
    init {
        put("KeyStore.AndroidKeyStore", KeyEntries::class.java.name)
        put("KeyStore.AndroidCAStore", CaEntries::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }

    open class Entries(private val entries: MutableMap<String, Any>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineGetKey(alias: String, password: CharArray?) = entries[alias] as? Key

        override fun engineGetCertificate(alias: String) = entries[alias] as? Certificate

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            entries[alias] = cert
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

        override fun engineContainsAlias(alias: String) = unsupported()

        override fun engineSize() = unsupported()

        override fun engineIsKeyEntry(alias: String) = unsupported()

        override fun engineIsCertificateEntry(alias: String) = unsupported()

        override fun engineDeleteEntry(alias: String) = unsupported()

        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()

        override fun engineGetCreationDate(alias: String): Date = unsupported()

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            unsupported()

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()

        override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()

        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    class KeyEntries : Entries(keys)

    class CaEntries : Entries(caCertificates)

    class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?) = unsupported()

        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator was not initialised with a KeyGenParameterSpec" }
            // Android's key store makes 128-bit AES keys when no size is given.
            val bits = if (spec.keySize > 0) spec.keySize else 128
            val key = SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    companion object {
        private const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, Any>()
        private val caCertificates = ConcurrentHashMap<String, Any>()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("Not used by the app")

        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidStoresProvider())
        }
    }
}
