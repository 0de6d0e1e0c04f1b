/*
 * STAND-IN for the phone's secure hardware key store (the "AndroidKeyStore" provider), a device that
 * can't be had here. A java.security Provider of that name whose KeyStore, KeyPairGenerator (EC, from a
 * KeyGenParameterSpec) and KeyFactory (getKeySpec to KeyInfo) let DeviceKey run unchanged, with keys made
 * by the JDK. It plays a phone with a trusted environment and no StrongBox; `software` makes it report
 * software keys instead. Keys last as long as the process; wipe() makes it a new phone.
 */
package com.calleren.setlog.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

object KeyStoreStandIn {
    /** When set, keys report software backing, as on a phone without secure hardware. */
    @Volatile var software = false
    private val keys = ConcurrentHashMap<String, KeyPair>()

    /** Registers the provider last, so that plain JCA look-ups still find the JDK's own. */
    fun install() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStore())
    }

    fun wipe() = keys.clear()

    class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "stand-in for the phone's key store") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyPairGenerator.EC", Generator::class.java.name)
            put("KeyFactory.EC", Factory::class.java.name)
        }
    }

    private class Cert(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString() = "stand-in certificate"
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        /**
         * Gives a bare certificate that is not an X509Certificate and whose verify throws, unlike
         * the real key store, which returns a self-signed X.509 certificate for a generated key.
         */
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { Cert(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        /**
         * Always null in this stub, while the real key store gives the date the key was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * Key import always throws in this stub, whereas the real key store accepts imported keys.
         */
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun generateKeyPair(): KeyPair {
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("this phone has no StrongBox")
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            keys[spec.keystoreAlias] = pair
            return pair
        }
    }

    class Factory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val alias = keys.entries.first { it.value.private == key }.key
            val level = if (software) KeyProperties.SECURITY_LEVEL_SOFTWARE else KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
            // Whatever spec made the key, this stub always reports 256 bits, signing only and
            // SHA-256, and claims hardware backing unless software is set; the real key store
            // reports the key's own size, purposes and digests.
            return keySpec.cast(KeyInfo(alias, !software, KeyProperties.ORIGIN_GENERATED, 256, null, null, null,
                KeyProperties.PURPOSE_SIGN, arrayOf(), arrayOf(), arrayOf(KeyProperties.DIGEST_SHA256), arrayOf(),
                false, 0, 0, false, false, false, false, false, false, level, -1))
        }
        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key?): Key = throw UnsupportedOperationException()
    }
}
