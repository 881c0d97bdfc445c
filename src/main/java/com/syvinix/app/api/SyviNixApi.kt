/*
 * Gives the app one entry point to a password and authenticator vault. Session state, such as the
 * auth token, user id, PIN verification and the derived key, is handed to a SecureStorage owned by
 * the instance. Each network operation runs on Dispatchers.IO through an operation object that
 * receives this instance. The parse methods turn fetched JSON arrays into entries, decrypting
 * encrypted fields with a 32-byte key read from the WebView cookie store on every call.
 */
package com.syvinix.app.api

import android.content.Context
import android.util.Base64
import android.webkit.CookieManager
import com.syvinix.app.security.E2EEManager
import com.syvinix.app.security.SecureStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONArray
import unnamed.GetAllAuthenticatorsCoroutine
import unnamed.GetAllPasswordsCoroutine
import unnamed.OkHttpClientFactory
import unnamed.SavePasswordCoroutine
import unnamed.SearchTotpsCoroutine
import unnamed.VerifyPinCoroutine

class SyviNixApi(private val context: Context) {
    
    /**
     * Internal rather than private, so module code holding this instance can reach the storage
     * directly.
     */
    internal val secureStorage = SecureStorage(context)
    internal val httpClient: OkHttpClient = OkHttpClientFactory.getInstance()
    
    companion object {
        private const val TAG = "SyviNixApi"
        // The system property "syvinix.api.base" points the app at another vault server.
        @JvmField var API_BASE_URL: String = System.getProperty("syvinix.api.base", "https://vault.example")
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
    
    fun getAuthToken(): String? = secureStorage.getAuthToken()
    
    fun setAuthToken(token: String, userId: String) {
        secureStorage.setAuthCredentials(token, userId)
    }
    
    fun getUserId(): String? = secureStorage.getUserId()
    
    fun isPinVerified(): Boolean = secureStorage.isPinVerified()
    
    fun setPinVerified(verified: Boolean) {
        secureStorage.setPinVerified(verified)
    }

    fun resetPinVerification() {
        secureStorage.resetPinVerification()
    }

    fun invalidateCache() {
        secureStorage.invalidateCache()
    }

    fun onPasswordSaved() {
        secureStorage.onPasswordSaved()
    }

    fun onTotpSaved() {
        secureStorage.onTotpSaved()
    }

    fun onCredentialDeleted() {
        secureStorage.onCredentialDeleted()
    }

    /**
     * Reads the E2EE derived key from the __Host-cg_sk cookie, falling back to cg_sk.
     * Returns 32 raw bytes or null if not available.
     */
    fun getE2EEKeyFromCookie(): ByteArray? {
        return try {
            val cookieManager = CookieManager.getInstance()
            // Cookies are asked for at the base URL's root path.
            val cookieString = cookieManager.getCookie("$API_BASE_URL/")
            if (cookieString.isNullOrEmpty()) return null
            // The limit of 2 keeps '=' padding inside Base64 values, so "cg_sk=abc==" gives cg_sk
            // mapped to "abc==". A bare name maps to an empty string, and when a name repeats, its
            // last occurrence wins.
            val cookies = cookieString.split(";").associate { cookie ->
                val parts = cookie.trim().split("=", limit = 2)
                if (parts.size == 2) parts[0].trim() to parts[1].trim()
                else parts[0].trim() to ""
            }
            // The __Host- prefixed name takes priority over cg_sk.
            val base64Key = cookies["__Host-cg_sk"] ?: cookies["cg_sk"] ?: return null
            if (base64Key.isEmpty()) return null
            val keyBytes = Base64.decode(base64Key, Base64.NO_WRAP)
            // A decoded key of any length other than 32 bytes is rejected, so a truncated cookie
            // also yields null.
            if (keyBytes.size != 32) return null
            keyBytes
        } catch (e: Exception) {
            debugLog("getE2EEKeyFromCookie: ${e.javaClass.simpleName}")
            null
        }
    }
    
    /**
     * Any exception from the operation object is caught by runCatching and returned as a failed
     * Result rather than thrown to the caller.
     */
    suspend fun getAllPasswords(): Result<List<PasswordEntry>> = withContext(Dispatchers.IO) {
        runCatching { GetAllPasswordsCoroutine(this@SyviNixApi)(this) }
    }
    
    suspend fun getAllAuthenticators(): Result<List<TotpEntry>> = withContext(Dispatchers.IO) {
        runCatching { GetAllAuthenticatorsCoroutine(this@SyviNixApi)(this) }
    }

    private suspend fun getAllPasswordsAndFilter(query: String): Result<List<PasswordEntry>> =
        getAllPasswords().map { entries -> entries.filter { it.url.contains(query, ignoreCase = true) } }

    /**
     * Works like the password variant, but matches against issuer.
     */
    internal suspend fun getAllAuthenticatorsAndFilter(query: String): Result<List<TotpEntry>> =
        getAllAuthenticators().map { entries -> entries.filter { it.issuer.contains(query, ignoreCase = true) } }
    
    suspend fun searchPasswords(query: String): Result<List<PasswordEntry>> = withContext(Dispatchers.IO) {
        getAllPasswordsAndFilter(query)
    }
    
    suspend fun searchAuthenticators(query: String): Result<List<TotpEntry>> = withContext(Dispatchers.IO) {
        getAllAuthenticatorsAndFilter(query)
    }

    /**
     * The value from SearchTotpsCoroutine is used as the Result directly, with no runCatching
     * around it.
     */
    suspend fun searchTotps(issuer: String): Result<List<TotpEntry>> = withContext(Dispatchers.IO) {
        SearchTotpsCoroutine(this@SyviNixApi, issuer)
    }
    
    suspend fun verifyPin(pin: String): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching { VerifyPinCoroutine(this@SyviNixApi, pin)(this) }
    }
    
    suspend fun savePassword(
        url: String,
        username: String,
        email: String,
        password: String,
        name: String
    ): Result<Any> = withContext(Dispatchers.IO) {
        // The arguments are passed in a different order from this method's parameters, with url
        // moved to just before the api instance.
        runCatching { SavePasswordCoroutine(username, email, password, name, url, this@SyviNixApi)(this) }
    }

    fun clearDerivedKey() {
        secureStorage.clearDerivedKey()
    }

    fun clearAuth() {
        secureStorage.clearAuth()
    }

    /**
     * The key is read once per call and used for every item. getJSONObject throws JSONException on
     * a non-object element, which ends the whole parse.
     */
    fun parsePasswords(passwordsArray: JSONArray): List<PasswordEntry> {
        val encryptionKeyBytes = getE2EEKeyFromCookie()

        return (0 until passwordsArray.length()).map { i ->
            val item = passwordsArray.getJSONObject(i)

            // A missing password becomes an empty string, while username, email and name can be
            // null.
            val passwordField = item.optString("password", "")
            var password = passwordField
            // Absent fields and fields present with a JSON null stay null.
            var username = item.optString("username", "").takeUnless { item.isNull("username") }
            var email = item.optString("email", "").takeUnless { item.isNull("email") }

            if (encryptionKeyBytes != null) {
                // When decryption returns null, the field keeps its stored text, so the entry
                // still appears but holds the encrypted value.
                if (E2EEManager.isE2EEEncrypted(password)) password = E2EEManager.decryptE2EE(password, encryptionKeyBytes) ?: password
                if (E2EEManager.isE2EEEncrypted(username)) username = E2EEManager.decryptE2EE(username, encryptionKeyBytes) ?: username
                if (E2EEManager.isE2EEEncrypted(email)) email = E2EEManager.decryptE2EE(email, encryptionKeyBytes) ?: email
            } else if (E2EEManager.isE2EEEncrypted(password)) {
                debugLog("parsePasswords: E2EE field found but no key available")
            }

            val url = item.optString("url", "")
            val name = item.optString("name", "").takeUnless { item.isNull("name") }

            PasswordEntry(
                id = item.optString("id", ""),
                username = username,
                email = email,
                password = password,
                url = url,
                name = name
            )
        }
    }
    
    fun parseTotps(totpsArray: JSONArray): List<TotpEntry> {
        val encryptionKeyBytes = getE2EEKeyFromCookie()
        return (0 until totpsArray.length()).map { i ->
            val item = totpsArray.getJSONObject(i)
            // Each field falls back to an empty string when absent, so TotpEntry never holds null.
            var secret = item.optString("secret", "")
            var issuer = item.optString("issuer", "")
            var accountName = item.optString("accountName", "")
            // When there is no key, nothing is decrypted or logged. A failed decryption keeps the
            // stored text, as in parsePasswords.
            if (encryptionKeyBytes != null) {
                if (E2EEManager.isE2EEEncrypted(secret)) secret = E2EEManager.decryptE2EE(secret, encryptionKeyBytes) ?: secret
                if (E2EEManager.isE2EEEncrypted(issuer)) issuer = E2EEManager.decryptE2EE(issuer, encryptionKeyBytes) ?: issuer
                if (E2EEManager.isE2EEEncrypted(accountName)) accountName = E2EEManager.decryptE2EE(accountName, encryptionKeyBytes) ?: accountName
            }
            TotpEntry(
                id = item.optString("id", ""),
                issuer = issuer,
                accountName = accountName,
                secret = secret
            )
        }
    }

    // Debug logging is disabled.
    fun debugLog(message: String) {
    }
}
