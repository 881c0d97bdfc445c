package unnamed

import com.syvinix.app.api.SyviNixApi

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Stores one password entry on the server; the cache no longer holds every entry, so it is invalidated
class SavePasswordCoroutine(
    private val username: String,
    private val email: String,
    private val password: String,
    private val name: String,
    private val url: String,
    private val api: SyviNixApi
) {
    operator fun invoke(scope: CoroutineScope) {
        val entry = JSONObject().put("username", username).put("email", email).put("password", password)
            .put("name", name).put("url", url)
        vaultCall(api, "/api/passwords", entry)
        api.onPasswordSaved()
    }
}
