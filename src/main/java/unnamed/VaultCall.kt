package unnamed

import com.syvinix.app.api.SyviNixApi

import java.net.URLEncoder

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

// One authenticated call to the vault server: a GET carries the userId in the query string, a POST in
// its JSON body. A 401 drops the stored credentials, as in SearchTotpsCoroutine.
internal fun vaultCall(api: SyviNixApi, path: String, body: JSONObject? = null): JSONObject {
    val token = api.getAuthToken() ?: throw Exception("Not authenticated")
    val userId = api.getUserId() ?: throw Exception("User ID not found")
    val request = Request.Builder().addHeader("Authorization", "Bearer $token")
    if (body == null) {
        request.url("${SyviNixApi.API_BASE_URL}$path?userId=${URLEncoder.encode(userId, "UTF-8")}").get()
    } else {
        request.url("${SyviNixApi.API_BASE_URL}$path")
            .post(body.put("userId", userId).toString().toRequestBody(SyviNixApi.JSON_MEDIA_TYPE))
    }
    api.httpClient.newCall(request.build()).execute().use { response ->
        if (response.code == 401) {
            api.clearAuth()
            throw Exception("Authentication expired")
        }
        if (!response.isSuccessful) throw Exception("Vault request failed: ${response.code}")
        return JSONObject(response.body?.string() ?: "{}")
    }
}
