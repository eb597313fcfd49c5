/*
 * Builds an audit package by encrypting the audit JSON as UTF-8 with AES-CBC, using a fresh random
 * 256-bit key and a 16-byte IV. The key and IV are then each encrypted with an RSA public key and
 * stored as base64 next to the base64 payload. The RSA key passed to create is usually built first
 * by taxCorePublicKey from a 259-byte export.
 */
package com.quarimex.lpfr.audit

import org.json.JSONObject
import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Audit package: AES-encrypted audit data with the AES key and IV encrypted by the TaxCore RSA key.
 * Exported TaxCore public key: first 256 bytes modulus, last 3 bytes exponent.
 */
internal object AuditPackage {
    private val random = SecureRandom()
    private val b64 = Base64.getEncoder()

    fun taxCorePublicKey(exported: ByteArray): PublicKey {
        require(exported.size == 259) { "Expected 259 bytes, got ${exported.size}" }
        // The signum of 1 makes each byte slice an unsigned big-endian number, so a leading byte
        // of 0x80 or higher cannot produce a negative modulus.
        val spec = RSAPublicKeySpec(
            BigInteger(1, exported.copyOfRange(0, 256)),
            BigInteger(1, exported.copyOfRange(256, 259))
        )
        return KeyFactory.getInstance("RSA").generatePublic(spec)
    }

    fun create(auditData: JSONObject, taxCoreKey: PublicKey): JSONObject {
        // A new key and IV are drawn for every package, so no two packages share them.
        val aesKey = ByteArray(32).also(random::nextBytes)
        val iv = ByteArray(16).also(random::nextBytes)
        val aes = Cipher.getInstance("AES/CBC/PKCS5Padding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(iv))
        val payload = aes.doFinal(auditData.toString().toByteArray(Charsets.UTF_8))

        return JSONObject()
            .put("key", b64.encodeToString(rsaEncrypt(taxCoreKey, aesKey)))
            .put("iv", b64.encodeToString(rsaEncrypt(taxCoreKey, iv)))
            .put("payload", b64.encodeToString(payload))
    }

    /**
     * With a 256-byte modulus, PKCS#1 padding accepts at most 245 bytes (256 minus 11). The
     * 32-byte key and the 16-byte IV both fit.
     */
    private fun rsaEncrypt(key: PublicKey, bytes: ByteArray): ByteArray =
        Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            init(Cipher.ENCRYPT_MODE, key)
        }.doFinal(bytes)
}
