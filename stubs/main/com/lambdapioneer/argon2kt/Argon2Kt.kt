// Stand-in for Argon2Kt (com.lambdapioneer:argon2kt), whose native libraries are built for Android only:
// the hash call SecureStorage makes, computed by BouncyCastle's Argon2BytesGenerator (Argon2 version 1.3).
package com.lambdapioneer.argon2kt

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * The library's Argon2Mode also offers ARGON2_D and ARGON2_I; this stub has only the id mode.
 */
enum class Argon2Mode(val type: Int) {
    ARGON2_ID(Argon2Parameters.ARGON2_id)
}

class Argon2KtResult(private val rawHash: ByteArray) {
    fun rawHashAsByteArray(): ByteArray = rawHash
}

class Argon2Kt {
    fun hash(
        mode: Argon2Mode,
        password: ByteArray,
        salt: ByteArray,
        tCostInIterations: Int,
        mCostInKibibyte: Int,
        parallelism: Int,
        hashLengthInBytes: Int
    ): Argon2KtResult {
        val parameters = Argon2Parameters.Builder(mode.type)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withIterations(tCostInIterations)
            .withMemoryAsKB(mCostInKibibyte)
            .withParallelism(parallelism)
            .build()
        val hash = ByteArray(hashLengthInBytes)
        Argon2BytesGenerator().apply { init(parameters) }.generateBytes(password, hash)
        return Argon2KtResult(hash)
    }
}
