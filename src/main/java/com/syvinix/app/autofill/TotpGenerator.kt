package com.syvinix.app.autofill

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * RFC 6238 codes: HMAC-SHA1 over the 30-second step count, truncated to 6 digits.
 */
object TotpGenerator {

    private const val STEP_SECONDS = 30L
    private const val BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun generateTotp(base32Secret: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(decodeBase32(base32Secret), "HmacSHA1"))
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 1000 / STEP_SECONDS).array())
        val offset = hash[hash.size - 1].toInt() and 0x0f
        val code = (ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000
        return code.toString().padStart(6, '0')
    }

    fun getTimeRemaining(): Int = (STEP_SECONDS - System.currentTimeMillis() / 1000 % STEP_SECONDS).toInt()

    // Spaces, dashes and '=' padding are skipped; any other character outside the alphabet is refused.
    private fun decodeBase32(secret: String): ByteArray {
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in secret.uppercase()) {
            if (c == ' ' || c == '-' || c == '=') continue
            val value = BASE32_ALPHABET.indexOf(c)
            require(value >= 0) { "Invalid Base32 character" }
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xff)
            }
        }
        return out.toByteArray()
    }
}
