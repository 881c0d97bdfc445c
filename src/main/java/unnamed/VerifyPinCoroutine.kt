package unnamed

import com.syvinix.app.api.SyviNixApi

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Checks the PIN with the server; a right PIN unlocks the encrypted cache with its Argon2id key
class VerifyPinCoroutine(private val api: SyviNixApi, private val pin: String) {
    operator fun invoke(scope: CoroutineScope): Boolean {
        val json = vaultCall(api, "/api/pin/verify", JSONObject().put("pin", pin))
        if (!json.optBoolean("valid")) return false
        // The stored verifier keeps the key when it matches; a first or changed PIN derives a new one.
        if (!api.secureStorage.verifyDerivedKey(pin)) api.secureStorage.deriveKeyFromPin(pin)
        api.setPinVerified(true)
        return true
    }
}
