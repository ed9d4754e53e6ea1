// Stand-in for the phone's keystore. On a device, "AndroidKeyStore" is a JCA provider of the
// platform: SecureTokenStore asks it for an AES key by alias and encrypts the session with that key.
// Robolectric has no such provider ("no such provider: AndroidKeyStore"), so this small provider
// plays the device's part: KeyStore type "AndroidKeyStore" and KeyGenerator "AES" under that
// provider name, with the keys kept in memory by alias. The AES/GCM cipher itself stays the JDK's
// (or Conscrypt's). Security.addProvider is JVM-wide: install before the app starts, uninstall
// after.
package stubs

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

object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"

    // Generated keys by alias, kept until uninstall().
    private val keys = ConcurrentHashMap<String, SecretKey>()

    private val provider: Provider = StubProvider()

    /** Registers the provider, as the phone has it; a second call leaves it registered once. */
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(provider)
    }

    /** Removes the provider and forgets every key. */
    fun uninstall() {
        Security.removeProvider(NAME)
        keys.clear()
    }

    private class StubProvider : Provider(NAME, "1.0", "Stand-in for the device's AndroidKeyStore") {
        init {
            putService(StubService(this, "KeyStore", NAME) { StubKeyStore() })
            putService(StubService(this, "KeyGenerator", "AES") { StubAesKeyGenerator() })
        }
    }

    // Builds its engine directly, so JCA needs no reflection on these private classes.
    private class StubService(provider: Provider, type: String, algorithm: String, private val create: () -> Any) :
        Provider.Service(provider, type, algorithm, StubService::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    // Holds only secret keys; certificates are not kept.
    private class StubKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String?, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String?): Boolean = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String?): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?): Boolean = false
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize(): Int = keys.size
        override fun engineDeleteEntry(alias: String?) { keys.remove(alias) }
        override fun engineGetCreationDate(alias: String?): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) {
            keys[requireNotNull(alias)] = key as? SecretKey ?: throw java.security.KeyStoreException("Only secret keys are kept")
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Encoded keys are not kept")
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) =
            throw UnsupportedOperationException("Certificates are not kept")
    }

    // Reads the alias and size from KeyGenParameterSpec (256 bits unless set) and stores the new
    // key under that alias, as the device keystore does.
    private class StubAesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            if (random != null) this.random = random
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            val bits = spec.keySize.takeIf { it > 0 } ?: 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }
}
