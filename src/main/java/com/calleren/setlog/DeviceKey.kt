/*
 * Keeps one EC signing key in the Android Keystore and signs text with it for device sign-in.
 * sign() gets the key through privateKey(), which creates it on first use. Creation tries
 * StrongBox first and falls back to ordinary secure hardware, and any key that turns out to be
 * software-backed is refused. The public key and signature come back as unpadded URL-safe Base64
 * for Api to send.
 */
package com.calleren.setlog

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

object DeviceKey {
    private const val STORE = "AndroidKeyStore"
    private const val ALIAS = "setlog-device"

    /**
     * load(null) has to run before an AndroidKeyStore instance can be queried; a fresh instance is
     * opened on every use.
     */
    private fun store() = KeyStore.getInstance(STORE).apply { load(null) }

    // 서명 전용 P-256(secp256r1) 키를 SHA-256 다이제스트로 만든다.
    private fun generate(strongBox: Boolean) {
        val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setIsStrongBoxBacked(strongBox)
            .build()
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE)
        generator.initialize(spec)
        generator.generateKeyPair()
    }

    /**
     * On Android 12 (S) and later the reported security level decides, with SOFTWARE and UNKNOWN
     * counting as not hardware; older versions use the deprecated isInsideSecureHardware flag.
     */
    private fun inHardware(key: PrivateKey): Boolean {
        val info = KeyFactory.getInstance(key.algorithm, STORE)
            .getKeySpec(key, KeyInfo::class.java)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            info.securityLevel != KeyProperties.SECURITY_LEVEL_SOFTWARE &&
                info.securityLevel != KeyProperties.SECURITY_LEVEL_UNKNOWN
        } else {
            @Suppress("DEPRECATION")
            info.isInsideSecureHardware
        }
    }

    /**
     * Synchronized so that concurrent sign() calls cannot both see no alias and generate the key
     * twice.
     */
    @Synchronized
    private fun privateKey(): PrivateKey {
        // StrongBox(전용 보안 칩)를 먼저 시도하고, 안 되면 일반 하드웨어 보안 영역으로 생성한다.
        if (!store().containsAlias(ALIAS)) {
            try {
                generate(strongBox = true)
            } catch (e: Exception) {
                // Any failure of the StrongBox attempt, such as on a device without StrongBox,
                // falls back to non-StrongBox generation.
                generate(strongBox = false)
            }
        }
        val key = store().getKey(ALIAS, null) as PrivateKey
        // 소프트웨어로 돌아가는 키는 쓰지 않고 지운다.
        if (!inHardware(key)) {
            // Deleting the entry means the next call generates a key again and checks it again.
            store().deleteEntry(ALIAS)
            throw ApiException("no_secure_hardware", "이 기기는 하드웨어 보안 키를 지원하지 않아요")
        }
        return key
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    fun sign(message: String): Pair<String, String> {
        val key = privateKey()
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key)
            update(message.toByteArray(Charsets.UTF_8))
        }.sign()
        // The public key comes from the keystore certificate stored under the alias, in its
        // standard encoded form.
        val publicKey = store().getCertificate(ALIAS).publicKey.encoded
        return encode(publicKey) to encode(signature)
    }
}
