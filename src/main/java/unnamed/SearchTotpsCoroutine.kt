/*
 * Searches the user's TOTP entries by issuer. It first filters the locally cached entries
 * case-insensitively and returns them when any match; otherwise it queries the search endpoint. A
 * successful response is parsed by the api, written back to the cache when storage reports a valid
 * key, and returned. A 401 clears authentication; other HTTP failures and IOExceptions fall back
 * to fetching everything and filtering. Any other exception becomes a generic failure.
 */
package unnamed

import com.syvinix.app.api.SyviNixApi
import com.syvinix.app.api.TotpEntry
import com.syvinix.app.security.TotpCacheEntry

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

// Search TOTPs by issuer
suspend fun SearchTotpsCoroutine(api: SyviNixApi, issuer: String): Result<List<TotpEntry>> {
    return try {
        // 1. Try local cache first
        val cached = api.secureStorage.getCachedTotps()
        if (cached != null) {
            val filtered = cached.filter { it.issuer.equals(issuer, ignoreCase = true) }
            val entries = filtered.map { TotpEntry(it.id, it.issuer, it.accountName, it.secret) }
            // An empty match does not end the search; it falls through to the network, so a cache
            // lacking this issuer cannot hide server entries.
            if (entries.isNotEmpty()) {
                return Result.success(entries)
            }
        }
        
        // 2. Fallback to API search
        val token = api.getAuthToken() ?: return Result.failure(Exception("Not authenticated"))
        val userId = api.getUserId() ?: return Result.failure(Exception("User ID not found"))
        
        // Encoding stops characters such as "&" or spaces from breaking the query string.
        val encodedIssuer = URLEncoder.encode(issuer, "UTF-8")
        val encodedUserId = URLEncoder.encode(userId, "UTF-8")
        
        val request = Request.Builder()
            .url("${SyviNixApi.API_BASE_URL}/api/totp/search?issuer=$encodedIssuer&userId=$encodedUserId")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()
            
        api.httpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                // A missing body parses as an empty object, so the lookup yields an empty list
                // rather than an error.
                val json = JSONObject(response.body?.string() ?: "{}")
                val totps = json.optJSONArray("totps") ?: JSONArray()
                val entries = api.parseTotps(totps)
                
                // Cache the results when a valid key is available
                if (api.secureStorage.hasValidKey()) {
                    val cache = entries.map { 
                        TotpCacheEntry(it.id, it.issuer, it.accountName, it.secret) 
                    }
                    api.secureStorage.cacheTotps(cache)
                }
                
                Result.success(entries)
            } else if (response.code == 401) {
                // Unlike other failures, an expired token gets no fallback search.
                api.clearAuth()
                Result.failure(Exception("Authentication expired"))
            } else {
                // Fall back to fetching all authenticators and filtering by issuer
                api.getAllAuthenticatorsAndFilter(issuer)
            }
        }
    } catch (e: IOException) {
        // Network error - fall back to fetching all authenticators and filtering by issuer
        api.getAllAuthenticatorsAndFilter(issuer)
    } catch (e: Exception) {
        Result.failure(Exception("Failed to search authenticators"))
    }
}
