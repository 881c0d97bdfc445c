/*
 * Keeps auth data and credential caches in Keystore-backed EncryptedSharedPreferences, and adds a
 * second AES-GCM layer whose key comes from a PIN run through Argon2id. deriveKeyFromPin turns a
 * PIN into a key and also stores an HMAC verifier. Later, verifyDerivedKey recomputes the key and
 * installs it in memory only when that HMAC matches. While a key is held, encrypt and decrypt back
 * the password and TOTP caches, which are served only within a five-minute window and while the
 * in-memory version counter equals the stored one. Locking, clearing auth and a full reset each
 * drop the key, and differ in how much stored data they also remove.
 */
package com.syvinix.app.security

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.lambdapioneer.argon2kt.Argon2Kt
import com.lambdapioneer.argon2kt.Argon2Mode
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Layered storage for SyviNix credential data.
 *
 * Layer architecture:
 *   Layer A — EncryptedSharedPreferences (AES-256 Android Keystore) — device-bound at-rest
 *   Layer B — AES-256-GCM credential cache encrypted with the PIN-derived key, invalidated on mutations
 *
 * Key derivation:
 *   Argon2id (t=3, m=65536, p=2) with a stored random salt + device id binding
 *
 * Security properties:
 *   - Key material cleared from memory on lock
 *   - GCM authentication tags reject tampered ciphertext
 *   - 128-bit GCM tag
 *   - Random 12-byte IV per encryption
 */
class SecureStorage(private val context: Context) {

    /**
     * Key names within the single encrypted preferences file; salt, verifier, cache and auth
     * values all share it.
     */
    companion object {
        private const val ENCRYPTED_PREFS_NAME = "syvinix_secure_storage"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_PIN_VERIFIED = "pin_verified"
        private const val KEY_PIN_VERIFIED_AT = "pin_verified_at"
        private const val KEY_DEVICE_KEY_SALT = "device_key_salt"
        private const val KEY_DERIVED_KEY_HMAC = "derived_key_hmac"
        private const val KEY_DERIVED_KEY_NONCE = "derived_key_nonce"
        private const val KEY_CACHED_TOTPS = "cached_totps"
        private const val KEY_CACHED_PASSWORDS = "cached_passwords"
        private const val KEY_CACHE_TIMESTAMP = "cache_timestamp"
        private const val KEY_CACHE_VERSION = "cache_version"
        private const val CACHE_TTL_MS = 300_000L // 5 minutes

        private const val ARGON2_ITERATIONS = 3
        private const val ARGON2_MEMORY_KB = 65536  // 64 MB
        private const val ARGON2_PARALLELISM = 2
        private const val KEY_LENGTH = 32           // 256 bits
        private const val SALT_LENGTH = 32
        /**
         * Measured in bits, unlike GCM_IV_LENGTH, which is in bytes, because GCMParameterSpec
         * takes the tag length in bits.
         */
        private const val GCM_TAG_LENGTH = 128
        private const val GCM_IV_LENGTH = 12
    }

    /**
     * Set once from init; every other method reads and writes through it.
     */
    private lateinit var encryptedPrefs: SharedPreferences

    /**
     * Mirrors KEY_CACHE_VERSION and goes up on each cache write or invalidation; isCacheValid
     * compares the two.
     */
    private var cacheVersion = 0L

    // In-memory derived key — cleared on lock
    private var derivedKeyBytes: ByteArray? = null
    /**
     * A non-null value means unlocked; encrypt, decrypt and all cache methods return null or do
     * nothing while it is null.
     */
    private var derivedKey: SecretKey? = null

    /**
     * Runs before any other member can touch encryptedPrefs.
     */
    init {
        initializeEncryptedPrefs()
    }

    private fun initializeEncryptedPrefs() {
        try {
            encryptedPrefs = createEncryptedPrefs()
        } catch (_: Exception) {
            context.deleteSharedPreferences(ENCRYPTED_PREFS_NAME)
            encryptedPrefs = try {
                createEncryptedPrefs()
            } catch (e: Exception) {
                throw SecurityException("Failed to initialise EncryptedSharedPreferences: ${e.message}", e)
            }
        }
        // Loaded after the prefs exist so the first isCacheValid call sees matching versions.
        cacheVersion = encryptedPrefs.getLong(KEY_CACHE_VERSION, 0)
    }

    private fun createEncryptedPrefs(): android.content.SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Keys are encrypted with deterministic AES-SIV so the same preference name always maps to
        // the same stored entry, and values use AES-GCM.
        return EncryptedSharedPreferences.create(
            context, ENCRYPTED_PREFS_NAME, masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // ── Key Derivation ─────────────────────────────────────────────────────

    private fun computeHmac(data: ByteArray, key: ByteArray): String {
        val mac = javax.crypto.Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        // NO_WRAP keeps the Base64 on one line so the stored string can be decoded back exactly.
        return Base64.encodeToString(mac.doFinal(data), Base64.NO_WRAP)
    }

    private fun setDerivedKey(keyBytes: ByteArray) {
        // Zeroes the previous copy before it is replaced, so re-deriving leaves no old key bytes
        // in this field.
        derivedKeyBytes?.let { it.fill(0) }
        derivedKeyBytes = keyBytes.copyOf()
        derivedKey = SecretKeySpec(keyBytes, "AES")
    }

    private fun storeKeyVerifier(keyBytes: ByteArray) {
        // A fresh random 32-byte value acts as the HMAC key, and the derived key is the data; both
        // the tag and this nonce are stored, never the key itself.
        val nonce = ByteArray(SALT_LENGTH)
        SecureRandom().nextBytes(nonce)
        val hmac = computeHmac(keyBytes, nonce)
        encryptedPrefs.edit()
            .putString(KEY_DERIVED_KEY_HMAC, hmac)
            .putString(KEY_DERIVED_KEY_NONCE, Base64.encodeToString(nonce, Base64.NO_WRAP))
            .apply()
    }

    fun deriveKeyFromPin(pin: String): javax.crypto.SecretKey {
        val keyBytes = argon2Hash(pin)
        // Replaces any earlier verifier, so after this call only the newest PIN passes
        // verifyDerivedKey.
        storeKeyVerifier(keyBytes)
        setDerivedKey(keyBytes)
        keyBytes.fill(0)
        return derivedKey!!
    }

    /**
     * Returns false without hashing when no verifier has been stored yet, for example before the
     * first deriveKeyFromPin or after fullReset.
     */
    fun verifyDerivedKey(pin: String): Boolean {
        val storedHmacBase64 = encryptedPrefs.getString(KEY_DERIVED_KEY_HMAC, null) ?: return false
        val nonceBase64 = encryptedPrefs.getString(KEY_DERIVED_KEY_NONCE, null) ?: return false
        // Uses the same stored salt and device binding, so the same PIN on the same device yields
        // the same 32 bytes.
        val candidateKeyBytes = argon2Hash(pin)
        val nonce = Base64.decode(nonceBase64, Base64.NO_WRAP)
        val candidateHmac = computeHmac(candidateKeyBytes, nonce)
        val storedHmacBytes = Base64.decode(storedHmacBase64, Base64.NO_WRAP)
        val candidateHmacBytes = Base64.decode(candidateHmac, Base64.NO_WRAP)
        // MessageDigest.isEqual compares the two tags in time that does not depend on where they
        // first differ.
        val matches = MessageDigest.isEqual(storedHmacBytes, candidateHmacBytes)
        // The key is installed only on a match; a wrong PIN leaves any current key untouched.
        if (matches) setDerivedKey(candidateKeyBytes)
        candidateKeyBytes.fill(0)
        return matches
    }

    // ── Encrypt / Decrypt ──────────────────────────────────────────────────

    fun encrypt(plaintext: String): String? {
        if (derivedKey == null) return null
        return try {
            val iv = ByteArray(GCM_IV_LENGTH)
            // A new random IV is drawn on every call, because GCM must not reuse an IV with the
            // same key.
            SecureRandom().nextBytes(iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, derivedKey!!, GCMParameterSpec(GCM_TAG_LENGTH, iv))
            val ciphertext = cipher.doFinal(plaintext.toByteArray(StandardCharsets.UTF_8))
            // Output is IV then ciphertext with its 16-byte tag appended; for example, 2 plaintext
            // bytes give 12+2+16=30 bytes, which is 40 Base64 characters.
            Base64.encodeToString(ByteBuffer.allocate(iv.size + ciphertext.size).put(iv).put(ciphertext).array(), Base64.NO_WRAP)
        } catch (_: Exception) { null }
    }

    fun decrypt(encryptedData: String): String? {
        if (derivedKey == null) return null
        return try {
            val combined = Base64.decode(encryptedData, Base64.NO_WRAP)
            // Anything no longer than the 12-byte IV carries no ciphertext or tag, so it is
            // rejected before the cipher runs.
            if (combined.size <= GCM_IV_LENGTH) return null
            val iv = combined.copyOfRange(0, GCM_IV_LENGTH)
            val ct = combined.copyOfRange(GCM_IV_LENGTH, combined.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, derivedKey!!, GCMParameterSpec(GCM_TAG_LENGTH, iv))
            // doFinal checks the GCM tag, so altered data or a different key throws, and the catch
            // turns that into null.
            String(cipher.doFinal(ct), StandardCharsets.UTF_8)
        } catch (_: Exception) { null }
    }

    // ── Credential Cache ────────────────────────────────────────────────────

    fun hasValidKey(): Boolean = derivedKey != null

    fun cachePasswords(passwords: List<PasswordCacheEntry>) {
        if (derivedKey == null) return
        try {
            val array = JSONArray()
            passwords.forEach { p ->
                array.put(JSONObject().apply {
                    put("id", p.id)
                    // Null optional fields are written as empty strings, and getCachedPasswords
                    // maps empty strings back to null; an empty username therefore reads back as
                    // null.
                    put("username", p.username ?: "")
                    put("email", p.email ?: "")
                    put("password", p.password)
                    put("url", p.url)
                    put("name", p.name ?: "")
                })
            }
            // If encryption fails, nothing is written and the version is left unchanged.
            val encrypted = encrypt(array.toString()) ?: return
            // The timestamp is shared with cacheTotps, so writing either list restarts the
            // five-minute window for both.
            cacheVersion++
            encryptedPrefs.edit()
                .putString(KEY_CACHED_PASSWORDS, encrypted)
                .putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
                .putLong(KEY_CACHE_VERSION, cacheVersion)
                .apply()
        } catch (_: Exception) {}
    }

    fun getCachedPasswords(): List<PasswordCacheEntry>? {
        // Returns null when locked, when older than the TTL, or when another writer moved the
        // stored version.
        if (derivedKey == null || !isCacheValid()) return null
        return try {
            val encrypted = encryptedPrefs.getString(KEY_CACHED_PASSWORDS, null) ?: return null
            val json = decrypt(encrypted) ?: return null
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                PasswordCacheEntry(
                    id = o.getString("id"), username = o.optString("username").takeIf { it.isNotEmpty() },
                    email = o.optString("email").takeIf { it.isNotEmpty() },
                    password = o.getString("password"), url = o.getString("url"),
                    name = o.optString("name").takeIf { it.isNotEmpty() }
                )
            }
        } catch (_: Exception) { null }
    }

    fun cacheTotps(totps: List<TotpCacheEntry>) {
        if (derivedKey == null) return
        try {
            val array = JSONArray()
            totps.forEach { t ->
                array.put(JSONObject().apply {
                    put("id", t.id)
                    put("issuer", t.issuer)
                    put("accountName", t.accountName)
                    put("secret", t.secret)
                })
            }
            val encrypted = encrypt(array.toString()) ?: return
            cacheVersion++
            encryptedPrefs.edit()
                .putString(KEY_CACHED_TOTPS, encrypted)
                .putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
                .putLong(KEY_CACHE_VERSION, cacheVersion)
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Fails in the same cases as getCachedPasswords: locked, expired, version mismatch, absent
     * entry, failed decryption or malformed JSON.
     */
    fun getCachedTotps(): List<TotpCacheEntry>? {
        if (derivedKey == null || !isCacheValid()) return null
        return try {
            val encrypted = encryptedPrefs.getString(KEY_CACHED_TOTPS, null) ?: return null
            val json = decrypt(encrypted) ?: return null
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                TotpCacheEntry(id = o.getString("id"), issuer = o.getString("issuer"),
                    accountName = o.getString("accountName"), secret = o.getString("secret"))
            }
        } catch (_: Exception) { null }
    }

    fun isCacheValid(): Boolean {
        val timestamp = encryptedPrefs.getLong(KEY_CACHE_TIMESTAMP, 0)
        // Example: after invalidateCache the timestamp is 0, so now minus 0 is far above 300000
        // and the cache reads as expired.
        if (System.currentTimeMillis() - timestamp > CACHE_TTL_MS) return false
        val storedVersion = encryptedPrefs.getLong(KEY_CACHE_VERSION, 0)
        // On a mismatch the in-memory counter adopts the stored value, so only the first check
        // after an outside change fails; with memory at 4 and stored at 5 this call returns false
        // and the next one within the TTL returns true.
        if (storedVersion != cacheVersion) { cacheVersion = storedVersion; return false }
        return true
    }

    fun invalidateCache() {
        // Bumping the version, together with removing the entries and zeroing the timestamp, makes
        // isCacheValid false until the next cache write.
        cacheVersion++
        encryptedPrefs.edit()
            .remove(KEY_CACHED_PASSWORDS).remove(KEY_CACHED_TOTPS)
            .putLong(KEY_CACHE_TIMESTAMP, 0)
            .putLong(KEY_CACHE_VERSION, cacheVersion)
            .apply()
    }

    // ── Lock / Clear ───────────────────────────────────────────────────────

    fun clearDerivedKey() {
        // Overwrites the key bytes with zeros before dropping the references, so locking clears
        // key material from memory.
        derivedKeyBytes?.let { it.fill(0) }
        derivedKeyBytes = null
        derivedKey = null
    }

    /**
     * Removes the auth fields and the cache but keeps the salt and verifier, so the same PIN can
     * still unlock later.
     */
    fun clearAuth() {
        encryptedPrefs.edit()
            .remove(KEY_AUTH_TOKEN).remove(KEY_USER_ID)
            .remove(KEY_PIN_VERIFIED).remove(KEY_PIN_VERIFIED_AT)
            .apply()
        clearDerivedKey()
        invalidateCache()
    }

    fun fullReset() {
        // Clears every stored value, including the salt and verifier, so a later deriveKeyFromPin
        // uses a new salt and produces a different key.
        encryptedPrefs.edit().clear().apply()
        clearDerivedKey()
        // Resets to 0 to match the default that getLong returns once the stored version has been
        // cleared.
        cacheVersion = 0
    }

    // ── Auth Token Accessors ────────────────────────────────────────────────

    fun setAuthCredentials(token: String, userId: String) {
        encryptedPrefs.edit()
            .putString(KEY_AUTH_TOKEN, token)
            .putString(KEY_USER_ID, userId)
            .apply()
    }

    fun getAuthToken(): String? = encryptedPrefs.getString(KEY_AUTH_TOKEN, null)
    fun getUserId(): String? = encryptedPrefs.getString(KEY_USER_ID, null)
    fun setPinVerified(verified: Boolean) {
        // The verification time is stored as 0 when the flag is set to false.
        encryptedPrefs.edit().putBoolean(KEY_PIN_VERIFIED, verified).putLong(KEY_PIN_VERIFIED_AT, if (verified) System.currentTimeMillis() else 0L).apply()
    }
    fun isPinVerified(): Boolean = encryptedPrefs.getBoolean(KEY_PIN_VERIFIED, false)

    /**
     * Unlike clearAuth, this leaves the cache entries stored, but with the key cleared the getters
     * return null until verifyDerivedKey succeeds again.
     */
    fun resetPinVerification() {
        encryptedPrefs.edit()
            .putBoolean(KEY_PIN_VERIFIED, false)
            .putLong(KEY_PIN_VERIFIED_AT, 0L)
            .apply()
        clearDerivedKey()
    }

    // ── Invalidation hooks ──────────────────────────────────────────────────

    fun onPasswordSaved() { invalidateCache() }
    fun onTotpSaved() { invalidateCache() }
    fun onCredentialDeleted() { invalidateCache() }

    // ── Key material helpers ────────────────────────────────────────────────

    private fun argon2Hash(pin: String): ByteArray {
        val salt = getOrCreateSalt()
        val deviceBinding = getDeviceId()
        // Prefixing the PIN with the device hash means the same PIN on another device, or with
        // other build or ID values, gives a different key.
        val password = "$deviceBinding:$pin"

        val argon2 = Argon2Kt()
        val result = argon2.hash(
            mode = Argon2Mode.ARGON2_ID,
            password = password.toByteArray(StandardCharsets.UTF_8),
            salt = salt,
            tCostInIterations = ARGON2_ITERATIONS,
            mCostInKibibyte = ARGON2_MEMORY_KB,
            parallelism = ARGON2_PARALLELISM,
            hashLengthInBytes = KEY_LENGTH
        )
        // Only the raw 32 bytes are used as the AES key; the encoded Argon2 string is not stored.
        return result.rawHashAsByteArray()
    }

    private fun getOrCreateSalt(): ByteArray {
        val existing = encryptedPrefs.getString(KEY_DEVICE_KEY_SALT, null)
        // The salt is created and stored on first use only; every later derivation reuses it,
        // which keeps the derived key stable.
        if (existing != null) return Base64.decode(existing, Base64.NO_WRAP)
        val salt = ByteArray(SALT_LENGTH)
        SecureRandom().nextBytes(salt)
        encryptedPrefs.edit().putString(KEY_DEVICE_KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP)).apply()
        return salt
    }

    private fun getDeviceId(): String {
        // A null or blank ID, or the one listed value, falls back to the fixed "unknown_device"
        // string.
        val androidId = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            .takeIf { !it.isNullOrBlank() && it != "9774d56d682e549c" }
            ?: "unknown_device"
        val raw = "${Build.MANUFACTURER}:${Build.MODEL}:${Build.BOARD}:$androidId"
        // The hash gives a fixed-length Base64 string whatever the lengths of the build fields
        // are.
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }
}
