/*
 * Checks SyviNixApi against the in-memory VaultServer on loopback. Each test starts a fresh server
 * with one user (token-1, user-1, PIN 2468) and signs the API in with that token. The tests then
 * save, list and search passwords and TOTPs through the API. Several tests stop the server
 * partway, so later results can only come from the API's local cache, which a verified PIN opens.
 * Others cover a rejected token signing the API out, a write from a second instance, JSON nulls,
 * and E2EE fields decrypted with a key read from a cookie.
 */
package com.syvinix.app.api

import android.util.Base64
import android.webkit.CookieManager
import com.syvinix.app.security.E2EEManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStandIn
import stubs.VaultServer

@RunWith(RobolectricTestRunner::class)
class SyviNixApiTest {

    private lateinit var api: SyviNixApi

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // start() stops any earlier server, clears every user and entry, and points
        // SyviNixApi.API_BASE_URL at the new port, so each test begins with an empty vault.
        VaultServer.start()
        VaultServer.addUser("token-1", "user-1", "2468")
        api = newApi()
        // The token and user id must match those given to addUser; the server answers 401 for an
        // unknown token and 403 for a user id that is not the token's.
        api.setAuthToken("token-1", "user-1")
    }

    @After
    fun tearDown() = VaultServer.stop()

    private fun newApi() = SyviNixApi(RuntimeEnvironment.getApplication())

    /**
     * getOrThrow turns a failed save into an error here, rather than a confusing list mismatch
     * later in the test.
     */
    private fun saveTwoPasswords() = runBlocking {
        api.savePassword("https://mail.example", "ann", "ann@mail.example", "pw-mail", "Mail").getOrThrow()
        api.savePassword("https://shop.example", "bob", "bob@shop.example", "pw-shop", "Shop").getOrThrow()
    }

    private fun addTwoTotps() {
        // These go straight into the server's store under user-1, bypassing the API, so the
        // signed-in token can read them back.
        VaultServer.addTotp("user-1", "GitHub", "ann", "JBFHX9CSUMMI2IFV")
        VaultServer.addTotp("user-1", "Slack", "bob", "GEZDGNBVGY3TQOJQ")
    }

    /**
     * Reduces entries to (url, password) pairs so that one list comparison also checks their
     * order.
     */
    private fun passwords(result: Result<List<PasswordEntry>>) = result.getOrThrow().map { it.url to it.password }
    private fun issuers(result: Result<List<TotpEntry>>) = result.getOrThrow().map { it.issuer }

    @Test
    fun savedPasswordsComeBackFromGetAllAndSearch() = runBlocking {
        saveTwoPasswords()
        assertEquals(listOf("https://mail.example" to "pw-mail", "https://shop.example" to "pw-shop"), passwords(api.getAllPasswords()))
        // "SHOP" finds only the shop entry, so password search ignores case.
        assertEquals(listOf("https://shop.example" to "pw-shop"), passwords(api.searchPasswords("SHOP")))
    }

    @Test
    fun authenticatorsComeBackFromGetAllAndSearches() = runBlocking {
        addTwoTotps()
        assertEquals(listOf("GitHub", "Slack"), issuers(api.getAllAuthenticators()))
        // "lac" finds Slack, so authenticator search matches part of an issuer; searchTotps is
        // then given a whole issuer in another case.
        assertEquals(listOf("Slack"), issuers(api.searchAuthenticators("lac")))
        assertEquals(listOf("GitHub"), issuers(api.searchTotps("github")))
    }

    @Test
    fun rightPinUnlocksCacheThatServesEveryJobWithServerStopped() = runBlocking {
        saveTwoPasswords()
        addTwoTotps()
        // A right PIN gives a successful Result holding true and marks the API as PIN-verified.
        assertTrue(api.verifyPin("2468").getOrThrow())
        assertTrue(api.isPinVerified())
        // These fetches run after verification while the server is still up, so the cache is
        // filled before the server stops.
        api.getAllPasswords().getOrThrow()
        api.getAllAuthenticators().getOrThrow()
        // From here no request can reach the server, so every result below has to come from the
        // cache.
        VaultServer.stop()
        assertEquals(2, passwords(api.getAllPasswords()).size)
        assertEquals(listOf("https://mail.example" to "pw-mail"), passwords(api.searchPasswords("mail")))
        assertEquals(listOf("GitHub", "Slack"), issuers(api.getAllAuthenticators()))
        assertEquals(listOf("Slack"), issuers(api.searchAuthenticators("slack")))
        assertEquals(listOf("GitHub"), issuers(api.searchTotps("GitHub")))
        // A locked screen drops the key; the same PIN verifies against the kept verifier and gets the
        // same key back, which opens the cache while the (restarted, empty) server holds nothing.
        api.clearDerivedKey()
        VaultServer.start()
        VaultServer.addUser("token-1", "user-1", "2468")
        assertTrue(api.verifyPin("2468").getOrThrow())
        assertEquals(2, api.getAllPasswords().getOrThrow().size)
    }

    @Test
    fun wrongPinIsFalseAndLeavesCacheLocked() = runBlocking {
        saveTwoPasswords()
        // A wrong PIN is a successful Result holding false, not a failure.
        assertFalse(api.verifyPin("1111").getOrThrow())
        assertFalse(api.isPinVerified())
        // The fetch still succeeds while the server is up, even though the cache stays locked.
        api.getAllPasswords().getOrThrow()
        VaultServer.stop()
        // With the server gone and no verified PIN there is nothing left to answer from, so the
        // fetch fails.
        assertTrue(api.getAllPasswords().isFailure)
    }

    @Test
    fun unauthorizedSignsOutThenNotAuthenticated() = runBlocking {
        // The server knows no "revoked" token, so it answers 401.
        api.setAuthToken("revoked", "user-1")
        // The 401 surfaces as "Authentication expired" and clears the stored token, so later calls
        // fail locally with "Not authenticated".
        assertEquals("Authentication expired", api.getAllPasswords().exceptionOrNull()?.message)
        assertNull(api.getAuthToken())
        assertEquals("Not authenticated", api.getAllAuthenticators().exceptionOrNull()?.message)
        assertEquals("Not authenticated", api.searchTotps("GitHub").exceptionOrNull()?.message)
    }

    @Test
    fun saveFromAnotherInstanceMakesTheCacheStale() = runBlocking {
        saveTwoPasswords()
        assertTrue(api.verifyPin("2468").getOrThrow())
        api.getAllPasswords().getOrThrow()
        // A second instance on the same application context writes a third entry to the server.
        newApi().savePassword("https://bank.example", "ann", "", "pw-bank", "Bank").getOrThrow()
        // The first instance reports all three, so its unlocked cache does not hide the newer
        // server state.
        assertEquals(3, api.getAllPasswords().getOrThrow().size)
    }

    @Test
    fun jsonNullFieldsReadAsAbsent() {
        // Fields that are present but JSON null are expected to read as Kotlin null rather than as
        // text.
        val entry = api.parsePasswords(JSONArray("[{\"id\":\"1\",\"username\":null,\"email\":null,\"name\":null,\"password\":\"pw\",\"url\":\"https://mail.example\"}]")).single()
        listOf(entry.username, entry.email, entry.name).forEach { assertNull(it) }
    }

    @Test
    fun e2eeFieldsDecryptWithCookieKeyAndTamperedOnesStayEncrypted() = runBlocking {
        // A fixed 32-byte key holding the bytes 0 to 31, handed to the API only through the cg_sk
        // cookie on the API base URL.
        val key = ByteArray(32) { it.toByte() }
        CookieManager.getInstance().setCookie(SyviNixApi.API_BASE_URL, "cg_sk=" + Base64.encodeToString(key, Base64.NO_WRAP))
        val encrypted = E2EEManager.encryptE2EE("ann", key)!!
        // Flips the lowest bit of the first ciphertext byte after the last colon, so the username
        // no longer decrypts under the key.
        val ciphertext = Base64.decode(encrypted.substringAfterLast(":"), Base64.NO_WRAP).also { it[0] = (it[0].toInt() xor 1).toByte() }
        val tampered = encrypted.substringBeforeLast(":") + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        // The server stores the posted fields exactly as given, so the encrypted password and the
        // tampered username reach the API unchanged.
        api.savePassword("https://mail.example", tampered, "", E2EEManager.encryptE2EE("pw-mail", key)!!, "Mail").getOrThrow()
        VaultServer.addTotp("user-1", "GitHub", "ann", E2EEManager.encryptE2EE("JBFHX9CSUMMI2IFV", key)!!)
        val entry = api.getAllPasswords().getOrThrow().single()
        assertEquals("pw-mail", entry.password)
        // A field that fails to decrypt comes back as stored, while the rest of the entry still
        // decrypts.
        assertEquals(tampered, entry.username)
        assertEquals("JBFHX9CSUMMI2IFV", api.getAllAuthenticators().getOrThrow().single().secret)
    }
}
