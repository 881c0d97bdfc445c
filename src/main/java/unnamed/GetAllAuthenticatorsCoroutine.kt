package unnamed

import com.syvinix.app.api.SyviNixApi
import com.syvinix.app.api.TotpEntry
import com.syvinix.app.security.TotpCacheEntry

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray

// All authenticators (TOTPs) of the signed-in user: the encrypted cache first, then the server
class GetAllAuthenticatorsCoroutine(private val api: SyviNixApi) {
    operator fun invoke(scope: CoroutineScope): List<TotpEntry> {
        api.secureStorage.getCachedTotps()?.let { cached ->
            return cached.map { TotpEntry(it.id, it.issuer, it.accountName, it.secret) }
        }
        val json = vaultCall(api, "/api/totp")
        val entries = api.parseTotps(json.optJSONArray("totps") ?: JSONArray())
        if (api.secureStorage.hasValidKey()) {
            api.secureStorage.cacheTotps(entries.map { TotpCacheEntry(it.id, it.issuer, it.accountName, it.secret) })
        }
        return entries
    }
}
