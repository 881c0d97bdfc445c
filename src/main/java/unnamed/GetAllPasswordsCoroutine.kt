package unnamed

import com.syvinix.app.api.PasswordEntry
import com.syvinix.app.api.SyviNixApi
import com.syvinix.app.security.PasswordCacheEntry

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray

// All passwords of the signed-in user: the encrypted cache first, then the server
class GetAllPasswordsCoroutine(private val api: SyviNixApi) {
    operator fun invoke(scope: CoroutineScope): List<PasswordEntry> {
        api.secureStorage.getCachedPasswords()?.let { cached ->
            return cached.map { PasswordEntry(it.id, it.username, it.email, it.password, it.url, it.name) }
        }
        val json = vaultCall(api, "/api/passwords")
        val entries = api.parsePasswords(json.optJSONArray("passwords") ?: JSONArray())
        if (api.secureStorage.hasValidKey()) {
            api.secureStorage.cachePasswords(entries.map { PasswordCacheEntry(it.id, it.username, it.email, it.password, it.url, it.name) })
        }
        return entries
    }
}
