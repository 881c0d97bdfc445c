/*
 * Encrypts strings with AES-256-GCM into a pipe-delimited text envelope and turns such envelopes
 * back into plaintext. encryptE2EE checks that the key is 32 bytes, draws a fresh 12-byte nonce,
 * encrypts the UTF-8 bytes and returns "E2EE|CACHED|2|<size>|<label>|<nonceB64>:<ciphertextB64>".
 * decryptE2EE picks decryptCached or decryptRK by prefix. Both find the nonce:ciphertext segment,
 * Base64-decode it through splitNonceCiphertext and hand it to decryptAESGCM. Exceptions are
 * caught and returned as null, and one shared SecureRandom supplies every nonce.
 */
package com.syvinix.app.security

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object E2EEManager {

    private const val TAG = "E2EEManager"
    private const val AES_KEY_LENGTH = 32
    private const val GCM_NONCE_LENGTH = 12
    private const val GCM_TAG_LENGTH_BITS = 128
    /**
     * A 128-bit tag is 16 bytes, so any shorter input cannot hold the tag, even for an empty
     * plaintext.
     */
    private const val MIN_CIPHERTEXT_SIZE = GCM_TAG_LENGTH_BITS / 8

    private val secureRandom = SecureRandom()

    /**
     * Each pair is a byte count and a label, written into segments 3 and 4 of the envelope; for
     * example, Pro gives 19 * 1024 * 1024 = 19922944.
     */
    private val TIER_PRO = Pair(19 * 1024 * 1024, "Pro")
    private val TIER_ELITE = Pair(32 * 1024 * 1024, "Elite")

    /**
     * The long and short names map to the same pair, and encryptE2EE falls back to TIER_PRO for
     * any other name.
     */
    private val TIER_CONFIG = mapOf(
        "Pro Tier" to TIER_PRO,
        "Elite Tier" to TIER_ELITE,
        "Pro" to TIER_PRO,
        "Elite" to TIER_ELITE
    )

    private fun debugLog(message: String) {
    }

    /**
     * Returns null for null plaintext, a key that is not 32 bytes, or a failed encryption. Every
     * call uses a new random nonce, so the same text encrypted twice gives different strings.
     */
    fun encryptE2EE(plaintext: String?, key: ByteArray, tier: String = "Pro Tier"): String? {
        if (plaintext == null || !validateKey(key, "encryptE2EE")) return null

        try {
            val tierConfig = TIER_CONFIG[tier] ?: TIER_PRO

            val nonce = generateNonce()

            val ciphertext = encryptAESGCM(plaintext.toByteArray(StandardCharsets.UTF_8), key, nonce)

            if (ciphertext != null) {
                val nonceB64 = Base64.encodeToString(nonce, Base64.NO_WRAP)
                val ciphertextB64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP)

                // Decryption reads only the last segment, so the tier fields are never read back.
                // Base64 output contains no '|', which keeps the six-way split in decryptCached
                // intact.
                return "E2EE|CACHED|2|${tierConfig.first}|${tierConfig.second}|$nonceB64:$ciphertextB64"
            }
            return null
        } catch (e: Exception) {
            debugLog("encryptE2EE failed: ${e.javaClass.simpleName}")
            return null
        }
    }

    /**
     * A string without a known prefix comes back unchanged, so plain values pass through. A null
     * key or one that is not 32 bytes returns null even for such strings.
     */
    fun decryptE2EE(e2eeString: String?, key: ByteArray?): String? {
        if (e2eeString == null || key == null || !validateKey(key, "decryptE2EE")) return null

        try {
            return when {
                e2eeString.startsWith("E2EE|CACHED|") -> decryptCached(e2eeString, key)
                e2eeString.startsWith("E2EE_RK|") -> decryptRK(e2eeString, key)
                // This is checked after the more specific "E2EE|CACHED|" prefix, and any other
                // "E2EE|" string must still split into exactly six segments.
                e2eeString.startsWith("E2EE|") -> decryptCached(e2eeString, key)
                else -> e2eeString
            }
        } catch (e: Exception) {
            debugLog("decryptE2EE failed: ${e.javaClass.simpleName}")
            return null
        }
    }

    private fun decryptCached(e2eeString: String, key: ByteArray): String? {
        val segments = e2eeString.split("|")
        // require throws IllegalArgumentException, which decryptE2EE catches and turns into null.
        require(segments.size == 6) {
            "Invalid E2EE|CACHED segment count: expected 6, got ${segments.size}"
        }

        val (nonce, ciphertext) = splitNonceCiphertext(segments[5])
        return decryptAESGCM(ciphertext, key, nonce)
    }

    private fun decryptRK(e2eeString: String, key: ByteArray): String? {
        val segments = e2eeString.split("|")
        // Accepts "E2EE_RK|n:c" and "E2EE_RK|x|n:c"; the middle field of the three-segment form is
        // ignored.
        val nonceCiphertext = when (segments.size) {
            2 -> segments[1]
            3 -> segments[2]
            else -> throw IllegalArgumentException(
                "Invalid E2EE_RK segment count: ${segments.size} (expected 2 or 3)"
            )
        }

        val (nonce, ciphertext) = splitNonceCiphertext(nonceCiphertext)
        return decryptAESGCM(ciphertext, key, nonce)
    }

    /**
     * Splits at the first ':', a character that Base64 never produces. A malformed Base64 part
     * makes decode throw, and the caller maps that to null.
     */
    private fun splitNonceCiphertext(nonceCiphertext: String): Pair<ByteArray, ByteArray> {
        val separatorIndex = nonceCiphertext.indexOf(':')
        require(separatorIndex != -1) { "Missing ':' separator in nonce:ciphertext segment" }

        val nonce = Base64.decode(nonceCiphertext.substring(0, separatorIndex), Base64.NO_WRAP)
        val ciphertext = Base64.decode(nonceCiphertext.substring(separatorIndex + 1), Base64.NO_WRAP)
        return Pair(nonce, ciphertext)
    }

    private fun encryptAESGCM(plaintext: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray? {
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val secretKey = SecretKeySpec(key, "AES")
            val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, nonce)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)
            // The result is the plaintext with the 16-byte tag appended, so its length is the
            // plaintext length plus 16.
            cipher.doFinal(plaintext)
        } catch (e: Exception) {
            debugLog("encryptAESGCM failed: ${e.javaClass.simpleName}")
            null
        }
    }

    private fun decryptAESGCM(
        ciphertext: ByteArray,
        key: ByteArray,
        nonce: ByteArray
    ): String? {
        if (nonce.size != GCM_NONCE_LENGTH) {
            debugLog("decryptAESGCM: invalid nonce length ${nonce.size}")
            return null
        }

        if (ciphertext.size < MIN_CIPHERTEXT_SIZE) {
            debugLog("decryptAESGCM: ciphertext too short (${ciphertext.size} bytes)")
            return null
        }

        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val secretKey = SecretKeySpec(key, "AES")
            val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, nonce)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)
            // doFinal checks the tag, so a wrong key or any altered byte throws here and yields
            // null.
            val plaintext = cipher.doFinal(ciphertext)
            String(plaintext, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            debugLog("decryptAESGCM failed: ${e.javaClass.simpleName}")
            null
        }
    }

    private fun generateNonce(): ByteArray {
        val nonce = ByteArray(GCM_NONCE_LENGTH)
        secureRandom.nextBytes(nonce)
        return nonce
    }

    /**
     * Checks only the prefix; a true result does not mean the string will decrypt.
     */
    fun isE2EEEncrypted(value: String?): Boolean {
        return value != null && (value.startsWith("E2EE|") || value.startsWith("E2EE_RK|"))
    }

    private fun validateKey(key: ByteArray, operation: String): Boolean {
        if (key.size != AES_KEY_LENGTH) {
            debugLog("$operation: invalid key length ${key.size} (expected $AES_KEY_LENGTH)")
            return false
        }
        return true
    }
}
