/*
 * Autofill service that answers the platform's fill requests with saved logins and one-time codes
 * from SyviNixApi. onFillRequest parses the newest AssistStructure into a ParsedStructure: the
 * package name, the page domain (browsers only), and the first username, email, phone, password
 * and OTP field ids. The domain comes from the page nodes, then currentBrowserUrl, then the window
 * title. Without an auth token, the response only offers a login entry that opens
 * AutofillBottomSheetActivity. With a token, a coroutine on serviceScope searches the API and adds
 * up to ten password datasets and, on OTP-only screens, up to ten TOTP datasets. These datasets
 * fill directly, or open a PIN step first when the PIN preference is on and the PIN is not yet
 * verified.
 */
package com.syvinix.app.autofill

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Intent
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews

import com.syvinix.app.R
import com.syvinix.app.api.SyviNixApi
import com.syvinix.app.api.PasswordEntry
import com.syvinix.app.api.TotpEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The platform binds this service and calls onCreate before any fill or save callback, so the
 * lateinit api is set before onFillRequest reads it.
 */
class SyviNixAutofillService : AutofillService() {
    
    companion object {
        private const val TAG = "SyviNixAutofill"

        /**
         * A shared URL that parseStructure falls back to for browser packages when no node reports
         * a web domain; it is volatile so a value written from another thread is seen by the fill
         * path.
         */
        @Volatile
        var currentBrowserUrl: String? = null

        // Centralized database for known apps and their domains
        private val KNOWN_APPS = mapOf(
            // Social Media
            "com.facebook.katana" to "facebook.com",
            "com.instagram.android" to "instagram.com",
            "com.twitter.android" to "twitter.com",
            "com.github.android" to "github.com",
            "com.discord" to "discord.com",
            "com.spotify.music" to "spotify.com",
            "com.netflix.mediaclient" to "netflix.com",
            "tv.twitch.android.app" to "twitch.tv",
            "com.kick.android" to "kick.com",
            "com.redotpay.app" to "redotpay.com",

            // Authenticator Apps
            "com.bitwarden.authenticator" to "bitwarden.com",
            "com.x8bit.bitwarden" to "bitwarden.com",
            "com.authy.authy" to "authy.com",
            "com.google.android.apps.authenticator2" to "google.com",
            "com.microsoft.msa.authenticator" to "microsoft.com",

            // Finance & Shopping
            "com.amazon.mShop.android.shopping" to "amazon.com",
            "com.paypal.android.p2pmobile" to "paypal.com",
            "com.venmo" to "venmo.com",
            "com.coinbase.android" to "coinbase.com",
            "com.binance.dev" to "binance.com",
            "com.kraken.trade" to "kraken.com",
            "com.robinhood.android" to "robinhood.com",
            "com.revolut.revolut" to "revolut.com",
            "com.wise.android" to "wise.com",

            // Communication
            "com.linkedin.android" to "linkedin.com",
            "com.pinterest" to "pinterest.com",
            "com.snapchat.android" to "snapchat.com",
            "com.whatsapp" to "whatsapp.com",
            "org.telegram.messenger" to "telegram.org",
            "com.Slack" to "slack.com",
            "us.zoom.videomeetings" to "zoom.us",
            "com.microsoft.teams" to "teams.microsoft.com",

            // Productivity & Cloud
            "com.dropbox.android" to "dropbox.com",
            "com.google.android.apps.docs" to "drive.google.com",
            "com.adobe.reader" to "adobe.com",

            // Other Popular Apps
            "com.reddit.frontpage" to "reddit.com",
            "com.tumblr" to "tumblr.com",
            "com.tiktok.tiktok" to "tiktok.com",
            "com.zhiliaoapp.musically" to "tiktok.com" // TikTok alternative package
        )

        // Browsers that should be analyzed for URLs
        private val BROWSER_PACKAGES = setOf(
            "com.android.chrome",
            "org.mozilla.firefox",
            "org.mozilla.firefox_beta",
            "org.mozilla.fenix",
            "com.opera.browser",
            "com.opera.mini.native",
            "com.brave.browser",
            "com.microsoft.emmx",
            "com.sec.android.app.sbrowser",
            "com.android.htmlviewer",
            "com.duckduckgo.mobile.android",
            "com.vivaldi.browser",
            "com.kiwibrowser.browser",
            "org.chromium.chrome",
            "com.UCMobile.intl",
            "com.yandex.browser"
        )

        // System apps that should never trigger auth
        private val EXCLUDED_PACKAGES = setOf(
            "com.syvinix.app",
            "com.android.systemui",
            "com.android.settings",
            "com.android.launcher",
            "com.android.launcher3",
            "com.google.android.launcher",
            "com.samsung.android.launcher",
            "com.android.dialer",
            "com.google.android.dialer",
            "com.android.phone",
            "com.android.calculator2",
            "com.google.android.calculator",
            "com.android.deskclock",
            "com.google.android.deskclock",
            "com.android.camera",
            "com.google.android.camera"
        )
    }
    /**
     * Created in onCreate; every search, token check and PIN check goes through it.
     */
    private lateinit var api: SyviNixApi
    /**
     * Nullable so onDestroy unregisters only a receiver that onCreate actually created.
     */
    private var screenLockReceiver: ScreenLockReceiver? = null
    /**
     * IO dispatcher for the API searches; SupervisorJob keeps one failed request from cancelling
     * the scope used by later fill requests.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    override fun onCreate() {
        super.onCreate()
        api = SyviNixApi(this)
        
        // Register screen lock receiver programmatically
        screenLockReceiver = ScreenLockReceiver()
        // Only screen-off broadcasts reach the receiver.
        val filter = android.content.IntentFilter().apply {
            addAction(android.content.Intent.ACTION_SCREEN_OFF)
        }
        // From API 33 the receiver can be registered as not exported, so other apps cannot send it
        // intents; system broadcasts such as screen off are still delivered.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenLockReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(screenLockReceiver, filter)
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancels any fill lookup still running, so no callback is called after the service is
        // gone.
        serviceScope.cancel()
        screenLockReceiver?.let {
            // Unregistering a receiver that is not registered throws, so the error is ignored;
            // teardown must still finish.
            try { unregisterReceiver(it) } catch (_: Exception) {}
        }
        screenLockReceiver = null
    }
    
    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback
    ) {
        try {
            // The last fill context holds the screen for the current request; earlier contexts
            // belong to earlier requests in the same session.
            val structure = request.fillContexts.lastOrNull()?.structure
            if (structure == null) {
                // Replying with null tells the platform there are no suggestions; every exit path
                // must call the callback exactly once.
                callback.onSuccess(null)
                return
            }
            
            val parsedStructure = parseStructure(structure)
            
            // Besides the exact package list, any package containing the words inputmethod or
            // keyboard is skipped, so keyboards never get suggestions.
            if (parsedStructure.packageName in EXCLUDED_PACKAGES || 
                parsedStructure.packageName.contains("inputmethod") ||
                parsedStructure.packageName.contains("keyboard")) {
                callback.onSuccess(null)
                return
            }
            
            // A screen needs a password or OTP field to get a response; a page with only a
            // username field gets nothing.
            if (!parsedStructure.hasAutofillableFields()) {
                callback.onSuccess(null)
                return
            }
            
            // With no auth token, the whole response is gated: picking the single entry on any
            // detected field makes the platform launch the login intent, and no vault data is
            // searched.
            if (api.getAuthToken() == null) {
                val authIntent = createAuthenticationIntent(parsedStructure)
                val authPresentation = createPresentation("🔐 SyviNix")
                val response = FillResponse.Builder()
                    .setAuthentication(
                        parsedStructure.getAllIds().toTypedArray(),
                        authIntent.intentSender,
                        authPresentation
                    )
                    .build()
                callback.onSuccess(response)
            } else {
                // The search runs off the main thread; the surrounding try does not cover the
                // coroutine, so it has its own catch to make sure the callback is still answered.
                serviceScope.launch {
                    try {
                        val fillResponse = buildFillResponse(parsedStructure)
                        // The callback is called back on the main dispatcher once the datasets are
                        // built.
                        withContext(Dispatchers.Main) { callback.onSuccess(fillResponse) }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) { callback.onSuccess(null) }
                    }
                }
            }

        } catch (e: Exception) {
            // Any parsing or building failure ends in an empty reply instead of leaving the
            // request unanswered.
            callback.onSuccess(null)
        }
    }
    
    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        // Save requests are acknowledged without storing anything.
        callback.onSuccess()
    }
    
    // ====================================================================
    // BUILD FILL RESPONSE — PIN gate only verified if user opted into it
    // ====================================================================
    
    private suspend fun buildFillResponse(parsedStructure: ParsedStructure): FillResponse? {
        // Any exception while searching or building gives null, which onFillRequest passes on as
        // "no suggestions".
        return try {
            val responseBuilder = FillResponse.Builder()
            // Set once any dataset is added; a FillResponse with no datasets is not built, so the
            // method returns null instead.
            var hasAuthItems = false
            
            // Browsers are searched by page domain and other apps by a domain guessed from the
            // package; the result can be an empty string, which skips the password search.
            val searchQuery = parsedStructure.webDomain ?: getDomainFromPackage(parsedStructure.packageName)
            
            // PIN-gated mode
            val prefs = getSharedPreferences("app_preferences", android.content.Context.MODE_PRIVATE)
            // The preference defaults to on; when it is off, isPinVerified stays true and every
            // dataset fills without a PIN step.
            val usePinAutofill = prefs.getBoolean("use_biometric_autofill", true)
            var isPinVerified = true
            if (usePinAutofill) {
                isPinVerified = api.isPinVerified()
            }
            
            // Add password datasets
            if (parsedStructure.hasCredentialFields() && searchQuery.isNotEmpty()) {
                // A failed search counts as an empty result.
                val passwordResult = api.searchPasswords(searchQuery)
                val passwordList = passwordResult.getOrNull() ?: emptyList()
                
                // At most ten password entries are offered; each becomes a direct dataset or a
                // PIN-gated one, depending on isPinVerified.
                for (password in passwordList.take(10)) {
                    if (isPinVerified) {
                        buildPasswordDataset(password, parsedStructure)?.let { dataset ->
                            responseBuilder.addDataset(dataset)
                            hasAuthItems = true
                        }
                    } else {
                        buildPasswordDatasetWithAuth(password, parsedStructure)?.let { dataset ->
                            responseBuilder.addDataset(dataset)
                            hasAuthItems = true
                        }
                    }
                }
            }
            
            // Add TOTP datasets
            if (parsedStructure.otpId != null && parsedStructure.passwordId == null && parsedStructure.usernameId == null) {
                val domainPart = searchQuery.toString()
                val totpQuery = if (domainPart.isEmpty()) { "" } else {
                    if (domainPart.contains(".")) {
                        val parts = domainPart.split(".")
                        val mainDomain = if (parts.size >= 2) parts[parts.size - 2] else parts[0]
                        if (mainDomain.isNotEmpty()) {
                            mainDomain[0].uppercase() + mainDomain.substring(1)
                        } else { mainDomain }
                    } else {
                        if (domainPart.isNotEmpty()) {
                            domainPart[0].uppercase() + domainPart.substring(1)
                        } else { domainPart }
                    }
                }
                
                // An empty query lists every authenticator instead of searching.
                val authResult = if (totpQuery.isNotEmpty()) {
                    api.searchAuthenticators(totpQuery)
                } else {
                    api.getAllAuthenticators()
                }
                
                val totpEntries = authResult.getOrNull() ?: emptyList()
                
                // When a named search finds nothing, all authenticators are offered, so the user
                // can still pick one whose issuer is spelled differently.
                val finalEntries = if (totpEntries.isEmpty() && totpQuery.isNotEmpty()) {
                    val allResult = api.getAllAuthenticators()
                    allResult.getOrNull() ?: emptyList()
                } else totpEntries
                
                // Capped at ten entries, the same way as passwords.
                for (totp in finalEntries.take(10)) {
                    if (isPinVerified) {
                        buildTotpDataset(totp, parsedStructure)?.let { dataset ->
                            responseBuilder.addDataset(dataset)
                            hasAuthItems = true
                        }
                    } else {
                        buildTotpDatasetWithAuth(totp, parsedStructure)?.let { dataset ->
                            responseBuilder.addDataset(dataset)
                            hasAuthItems = true
                        }
                    }
                }
            }
            
            if (hasAuthItems) responseBuilder.build() else null
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Builds a locked dataset: it shows a lock label and null field values, so nothing is filled
     * until AutofillBottomSheetActivity finishes the PIN step the platform launches when the entry
     * is picked.
     */
    private fun buildPasswordDatasetWithAuth(
        password: PasswordEntry, 
        parsedStructure: ParsedStructure
    ): Dataset? {
        // The label falls back from username to email to entry name, and to "Unknown" when all are
        // null.
        val username = password.username ?: password.email ?: password.name ?: "Unknown"
        val presentation = createPresentation("🔐 $username • ${password.url}")
        // All detected field ids go in the extras, together with the chosen entry's id, login and
        // password and a fill_immediately flag.
        val authIntent = Intent(this, AutofillBottomSheetActivity::class.java).apply {
            putExtra("auth_type", "pin")
            putExtra("package_name", parsedStructure.packageName)
            putExtra("web_domain", parsedStructure.webDomain)
            parsedStructure.usernameId?.let { putExtra("username_id", it) }
            parsedStructure.emailId?.let { putExtra("email_id", it) }
            parsedStructure.phoneId?.let { putExtra("phone_id", it) }
            parsedStructure.passwordId?.let { putExtra("password_id", it) }
            parsedStructure.otpId?.let { putExtra("otp_id", it) }
            putExtra("selected_password_id", password.id)
            putExtra("selected_username", password.username ?: password.email ?: "")
            putExtra("selected_password", password.password)
            putExtra("fill_immediately", true)
        }
        // The request code differs per entry (id hash plus 2000): with FLAG_CANCEL_CURRENT,
        // intents that differ only in extras would otherwise replace each other and every entry
        // would open with the last entry's data.
        val authPendingIntent = PendingIntent.getActivity(
            this, password.id.hashCode() + 2000, authIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        val datasetBuilder = Dataset.Builder()
        var hasValues = false
        // Only the username and password fields get placeholder values; a dataset without any
        // value is not built, so the method returns null when neither field exists.
        parsedStructure.usernameId?.let { datasetBuilder.setValue(it, null, presentation); hasValues = true }
        parsedStructure.passwordId?.let { datasetBuilder.setValue(it, null, presentation); hasValues = true }
        return if (hasValues) datasetBuilder.setAuthentication(authPendingIntent.intentSender).build() else null
    }
    
    private fun createPresentation(text: String): RemoteViews {
        // packageName here is the service's own package, which RemoteViews needs to load the
        // layout, not the package of the app being filled.
        val presentation = RemoteViews(packageName, R.layout.autofill_item)
        presentation.setTextViewText(R.id.autofill_text, text)
        return presentation
    }
    
    /**
     * Builds a dataset that fills the values directly, with one presentation for each field it
     * sets.
     */
    private fun buildPasswordDataset(
        password: PasswordEntry, 
        parsedStructure: ParsedStructure
    ): Dataset? {
        val username = password.username ?: password.email ?: password.name ?: "Unknown"
        val presentation = createPresentation("$username • ${password.url}")
        val datasetBuilder = Dataset.Builder()
        var hasValues = false
        
        parsedStructure.usernameId?.let { usernameId ->
            val value = password.username ?: password.email ?: ""
            if (value.isNotEmpty()) {
                datasetBuilder.setValue(usernameId, AutofillValue.forText(value), presentation)
                hasValues = true
            }
        }
        parsedStructure.emailId?.let { emailId ->
            if (emailId != parsedStructure.usernameId) {
                // The email field prefers the email and falls back to the username, the reverse of
                // the username field.
                val value = password.email ?: password.username ?: ""
                if (value.isNotEmpty()) {
                    datasetBuilder.setValue(emailId, AutofillValue.forText(value), presentation)
                    hasValues = true
                }
            }
        }
        parsedStructure.passwordId?.let { passwordId ->
            if (password.password.isNotEmpty()) {
                datasetBuilder.setValue(passwordId, AutofillValue.forText(password.password), presentation)
                hasValues = true
            }
        }
        // Returns null when no field got a value, so the caller adds nothing for that entry.
        return if (hasValues) datasetBuilder.build() else null
    }

    private fun buildTotpDataset(
        totp: TotpEntry,
        parsedStructure: ParsedStructure
    ): Dataset? {
        // The code is computed when the response is built, and that exact code is the value
        // filled; the label shows it with the seconds left from getTimeRemaining.
        val currentCode = TotpGenerator.generateTotp(totp.secret)
        val timeRemaining = TotpGenerator.getTimeRemaining()
        val presentation = createPresentation("${totp.issuer} • $currentCode (${timeRemaining}s)")
        // Returns null without an OTP field; buildFillResponse only calls this when otpId is set.
        val otpId = parsedStructure.otpId ?: return null
        return Dataset.Builder().setValue(otpId, AutofillValue.forText(currentCode), presentation).build()
    }
    
    /**
     * PIN-gated TOTP dataset: the OTP field gets a null value behind authentication, and the
     * chosen secret and issuer travel in the extras.
     */
    private fun buildTotpDatasetWithAuth(
        totp: TotpEntry,
        parsedStructure: ParsedStructure
    ): Dataset? {
        val presentation = createPresentation("🔐 ${totp.issuer} • TOTP")
        val authIntent = Intent(this, AutofillBottomSheetActivity::class.java).apply {
            putExtra("auth_type", "pin")
            putExtra("package_name", parsedStructure.packageName)
            putExtra("web_domain", parsedStructure.webDomain)
            parsedStructure.usernameId?.let { putExtra("username_id", it) }
            parsedStructure.emailId?.let { putExtra("email_id", it) }
            parsedStructure.phoneId?.let { putExtra("phone_id", it) }
            parsedStructure.passwordId?.let { putExtra("password_id", it) }
            parsedStructure.otpId?.let { putExtra("otp_id", it) }
            putExtra("selected_totp_secret", totp.secret)
            putExtra("selected_totp_issuer", totp.issuer)
            putExtra("fill_immediately", true)
        }
        // The offset of 3000 keeps TOTP request codes apart from the password ones (offset 2000)
        // for the same id hash.
        val authPendingIntent = PendingIntent.getActivity(
            this, totp.id.hashCode() + 3000, authIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        // The PendingIntent is created before this check, so it exists even when null is returned.
        val otpId = parsedStructure.otpId ?: return null
        return Dataset.Builder()
            .setValue(otpId, null, presentation)
            .setAuthentication(authPendingIntent.intentSender)
            .build()
    }
    
    /**
     * Intent for the unauthenticated case; it carries only the screen's field ids and domain,
     * because no vault entry has been chosen yet.
     */
    private fun createAuthenticationIntent(parsedStructure: ParsedStructure): PendingIntent {
        val intent = Intent(this, AutofillBottomSheetActivity::class.java).apply {
            putExtra("auth_type", "login")
            putExtra("package_name", parsedStructure.packageName)
            putExtra("web_domain", parsedStructure.webDomain)
            parsedStructure.usernameId?.let { putExtra("username_id", it) }
            parsedStructure.emailId?.let { putExtra("email_id", it) }
            parsedStructure.phoneId?.let { putExtra("phone_id", it) }
            parsedStructure.passwordId?.let { putExtra("password_id", it) }
            parsedStructure.otpId?.let { putExtra("otp_id", it) }
        }
        // The fixed request code 1001 together with FLAG_CANCEL_CURRENT means each new login
        // prompt replaces the previous one.
        return PendingIntent.getActivity(
            this, 1001, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
    }
    
    /**
     * Same extras as the login intent but with auth_type "pin" and request code 1002, so it never
     * replaces the pending login intent.
     */
    private fun createPinVerificationIntent(parsedStructure: ParsedStructure): PendingIntent {
        val intent = Intent(this, AutofillBottomSheetActivity::class.java).apply {
            putExtra("auth_type", "pin")
            putExtra("package_name", parsedStructure.packageName)
            putExtra("web_domain", parsedStructure.webDomain)
            parsedStructure.usernameId?.let { putExtra("username_id", it) }
            parsedStructure.emailId?.let { putExtra("email_id", it) }
            parsedStructure.phoneId?.let { putExtra("phone_id", it) }
            parsedStructure.passwordId?.let { putExtra("password_id", it) }
            parsedStructure.otpId?.let { putExtra("otp_id", it) }
        }
        return PendingIntent.getActivity(
            this, 1002, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
    }
    
    // ====================================================================
    // HELPER FUNCTIONS
    // ====================================================================
    
    /**
     * Extract the main component of a domain as a capitalized name
     * Examples: "facebook.com" -> "Facebook", "www.instagram.com" -> "Instagram"
     */
    private fun extractIssuerFromDomain(domain: String): String {
        if (domain.isEmpty()) return ""
        
        // Uses the second-to-last dot-separated label as the name; its first character is
        // uppercased and the rest is left as it is.
        val parts = domain.split(".")
        if (parts.size >= 2) {
            // Take the second-to-last part (main domain without extension)
            val mainPart = parts[parts.size - 2]
            return mainPart.replaceFirstChar { it.uppercase() }
        } else if (parts.isNotEmpty()) {
            // Single part, capitalize it
            return parts[0].replaceFirstChar { it.uppercase() }
        }
        
        return ""
    }
    
    /**
     * Extract web domain from browser title
     */
    private fun extractWebDomain(text: String): String? {
        // Tried in order: a URL with a scheme yields its host; otherwise any dotted name ending in
        // two or more letters is taken.
        val patterns = listOf(
            Regex("https?://([^/\\s]+)"),
            Regex("(?:[a-zA-Z0-9][-a-zA-Z0-9]*\\.)+[a-zA-Z]{2,}")
        )
        for (pattern in patterns) {
            val match = pattern.find(text)
            // Use the captured host if the pattern has one, else the whole match
            if (match != null) return (match.groupValues.getOrNull(1) ?: match.value).removePrefix("www.").lowercase()
        }
        return null
    }
    
    /**
     * Get domain from package name using centralized database
     */
    private fun getDomainFromPackage(packageName: String): String {
        // An exact entry in KNOWN_APPS wins over every rule below.
        KNOWN_APPS[packageName]?.let { return it }
        
        // Keyboards have no domain
        val keyboardPackages = setOf(
            "com.touchtype", "com.google.android.inputmethod", "com.samsung.android.honeyboard",
            "com.swiftkey", "com.nuance.swype", "com.fleksy", "com.grammarly.android.keyboard",
            "com.microsoft.swiftkey", "com.sec.android.inputmethod", "com.lge.ime",
            "com.htc.sense.ime", "com.asus.ime", "com.huawei.inputmethod"
        )
        // Prefix matching also covers sub-packages of a listed keyboard.
        if (keyboardPackages.any { packageName.startsWith(it) }) return ""
        
        // Also check for generic keyboard/ime keywords
        if (packageName.contains("keyboard") || 
            packageName.contains("inputmethod") || 
            packageName.split(".").contains("ime")) {
            return ""
        }
        
        // Guesses the domain from the package segments, for example "com.example.app" gives
        // "example.com".
        val parts = packageName.split(".")
        if (parts.size >= 2) {
            val knownCompanies = setOf("com", "org", "net", "io", "app", "android", "google", "samsung", "huawei")
            val potentialName = parts.getOrNull(1)?.lowercase()
            // When the second segment is generic, the third one is used instead, for example
            // "com.android.mail" gives "mail.com"; a two-segment generic package such as
            // "org.android" still uses "android".
            return if (potentialName in knownCompanies && parts.size >= 3) {
                "${parts[2]}.com"
            } else {
                "${parts.getOrNull(1)}.com"
            }
        }
        // A package with no dot gives an empty domain, which skips the password search.
        return ""
    }
    
    /**
     * EXCLUDED marks a field seen but refused; UNKNOWN marks a text field that matched nothing,
     * which parseNode may still take as the username.
     */
    enum class FieldType {
        USERNAME, EMAIL, PHONE, PASSWORD, OTP, EXCLUDED, UNKNOWN
    }

    /**
     * Field classification: exclude non-auth fields, then detect WHAT type each field is
     */
    private fun detectFieldType(
        autofillHints: Array<String>?,
        hint: String,
        idEntry: String,
        inputType: Int,
        className: String,
        tag: String,
        attributes: Map<String, String>,
        node: android.app.assist.AssistStructure.ViewNode
    ): FieldType {
        // Hint, resource id and all HTML attribute values are joined into one lowercase string,
        // and keywords are matched as substrings of it.
        val allIndicators = "$hint $idEntry ${attributes.values.joinToString(" ")}".lowercase()
        val htmlType = attributes["type"] ?: ""
        val htmlAutocomplete = attributes["autocomplete"] ?: ""
        val htmlName = attributes["name"] ?: ""

        // === PHASE 0: EXCLUDE non-auth fields ===
        val excludeIndicators = listOf(
            "search", "query", "q", "find", "lookup",
            "url", "address", "omnibox", "location",
            "comment", "reply", "post", "status", "message", "chat",
            "compose", "write", "caption", "description", "bio", "about",
            "title", "subject", "headline", "note", "memo",
            "text", "content", "review", "feedback", "opinion",
            "dial", "dialer", "call", "recipient", "phone_number", "phonenumber", "contact_number",
            "amount", "price", "quantity", "total",
            "street", "city", "zip", "postal"
        )
        // Only the first matching exclusion keyword is checked: the field is excluded unless it
        // shows any login sign, and if it does, the loop stops and detection goes on. For example,
        // hint "email address" matches "address", but "email" keeps it, and it ends as EMAIL.
        for (kw in excludeIndicators) {
            if (kw in allIndicators || kw in htmlName || kw in htmlAutocomplete) {
                // A field that names a login field is kept, whatever else its hint or id holds
                if (htmlType != "password" && htmlType != "email" &&
                    listOf("password", "passwd", "pwd", "email", "e-mail", "username", "login").none { it in allIndicators } &&
                    htmlAutocomplete != "username" &&
                    htmlAutocomplete != "email" && htmlAutocomplete != "current-password" &&
                    htmlAutocomplete != "new-password" &&
                    (htmlAutocomplete != "tel" || ("login" !in allIndicators && "sign" !in allIndicators))) {
                    return FieldType.EXCLUDED
                }
                break
            }
        }

        // These checks run even for fields the keyword loop kept.
        if (htmlType == "search") return FieldType.EXCLUDED
        if (htmlAutocomplete == "off") return FieldType.EXCLUDED

        // The variation bits show what kind of text is expected; URI fields such as address bars
        // are never filled.
        val classInputVarIndex = inputType and InputType.TYPE_MASK_VARIATION
        if (classInputVarIndex == InputType.TYPE_TEXT_VARIATION_URI) return FieldType.EXCLUDED

        val classInputClassIndex = inputType and InputType.TYPE_MASK_CLASS
        // Phone-class inputs such as dialers are excluded unless the context mentions login, sign
        // or auth, or the autocomplete is tel.
        if (classInputClassIndex == InputType.TYPE_CLASS_PHONE) {
            if ("login" !in allIndicators && "sign" !in allIndicators && "auth" !in allIndicators &&
                htmlAutocomplete != "tel") {
                return FieldType.EXCLUDED
            }
        }

        // === PHASE 1: POSITIVE AUTHENTICATION FIELD DETECTION ===

        if (htmlType == "password") return FieldType.PASSWORD
        // Any hint containing "password" counts, which also covers an exact match.
        if (autofillHints?.any { it.lowercase() == "password" || it.lowercase().contains("password") } == true) return FieldType.PASSWORD
        
        val classVarIndex = inputType and InputType.TYPE_MASK_VARIATION
        // The visible-password variation counts here as a password field, though isTextInputField
        // treats it as plain text.
        val isInputTypePassword = classVarIndex == InputType.TYPE_TEXT_VARIATION_PASSWORD || 
            classVarIndex == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || 
            classVarIndex == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        
        if (isInputTypePassword) return FieldType.PASSWORD
        
        // Keyword detection runs last among the password checks, after HTML type, hints and input
        // type.
        if (listOf("password", "passwd", "pwd").any { it in allIndicators }) return FieldType.PASSWORD
        
        // OTP / 2FA keywords
        val otpKeywords = listOf(
            // Generic OTP / 2FA
            "otp", "2fa", "totp", "mfa", "hotp", "authenticator",
            // Auth codes
            "auth_code", "authcode", "authentication_code",
            // Two-factor variations
            "two-factor", "twofactor", "two_factor",
            "2-factor", "2factor",
            // Verification
            "verification", "verify", "verification_code", "verifycode",
            // Security codes
            "security_code", "securitycode", "secure_code", "securecode",
            // One-time
            "one-time", "onetime", "one_time", "onetimepassword", "one_time_password",
            // PIN inputs
            "pin_code", "pincode", "pin_input",
            // Code inputs
            "code_input", "codeinput",
            // SMS
            "sms_code", "smscode", "sms_otp", "smsotp", "sms_verification",
            // Digit indicators
            "digit", "6-digit", "6digit", "6_digit",
            "4-digit", "4digit",
            // Token
            "token",
            // Access / Pass code
            "access_code", "accesscode",
            "passcode", "pass_code",
            // Login specific codes
            "login_code", "logincode",
            // Signin specific codes
            "signin_code", "signincode",
            // Backup / Recovery codes
            "backup_code", "backupcode",
            "recovery_code", "recoverycode"
        )
        
        // autocomplete="one-time-code"
        if (htmlAutocomplete.contains("one-time-code")) return FieldType.OTP
        
        // Check autofillHints for OTP keywords or SMS indicators
        autofillHints?.forEach { h ->
            val hLower = h.lowercase()
            if (otpKeywords.any { kw -> hLower.contains(kw) } || hLower.contains("sms")) {
                return FieldType.OTP
            }
        }
        
        // General non-hint fallback (hint, resource-id, attributes)
        if (otpKeywords.any { kw -> kw in allIndicators }) return FieldType.OTP
        
        // Email
        if (htmlType == "email" || htmlAutocomplete == "email" || 
            autofillHints?.any { it == "emailAddress" || it.lowercase().contains("email") } == true) return FieldType.EMAIL
        // Email input variations count even without any HTML or hint signal.
        if (classInputVarIndex == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || 
            classInputVarIndex == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
            return FieldType.EMAIL
        }
        if ("email" in allIndicators || "e-mail" in allIndicators) return FieldType.EMAIL
        
        // Phone numbers
        if (htmlType == "tel" || htmlAutocomplete == "tel" || 
            autofillHints?.any { it == "phone" || it.lowercase().contains("phone") } == true) return FieldType.PHONE
        // Without an explicit tel type or phone hint, a field counts as a phone login only if it
        // mentions both a login word and a phone word.
        if (("login" in allIndicators || "sign" in allIndicators || "auth" in allIndicators) && 
            listOf("phone", "mobile", "tel").any { it in allIndicators }) return FieldType.PHONE
        
        // Username / generic text fields for login
        if (htmlAutocomplete == "username") return FieldType.USERNAME
        if (htmlName == "username" || htmlName == "user") return FieldType.USERNAME
        if (autofillHints?.any { it == "username" || it.lowercase().contains("username") } == true) return FieldType.USERNAME
        // Substring match, so ids like "account_name" or "login_field" become usernames.
        if (listOf("username", "user", "login", "account").any { it in allIndicators }) return FieldType.USERNAME
        
        // Positional: if only one text field is present alongside a password, it might be the username
        // This is handled by checking if passwordId exists and this field is text-type
        
        return FieldType.UNKNOWN
    }
    
    /**
     * True for text-class inputs that are not password or web-password variations; parseNode uses
     * it only when deciding whether an UNKNOWN field can be the username.
     */
    private fun isTextInputField(inputType: Int): Boolean {
        val inputClass = inputType and InputType.TYPE_MASK_CLASS
        val inputVariation = inputType and InputType.TYPE_MASK_VARIATION
        return inputClass == InputType.TYPE_CLASS_TEXT &&
               inputVariation != InputType.TYPE_TEXT_VARIATION_PASSWORD &&
               inputVariation != InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
    }

    // ====================================================================
    // PARSE STRUCTURE
    // ====================================================================
    
    private fun parseStructure(structure: AssistStructure): ParsedStructure {
        val parsed = ParsedStructure()
        // An activity with no component gives an empty package name, which matches no list and
        // yields an empty search domain.
        parsed.packageName = structure.activityComponent?.packageName.orEmpty()
        
        // All windows go into the same ParsedStructure, so the first window that sets a slot or
        // domain decides it for the whole request.
        for (i in 0 until structure.windowNodeCount) {
            val windowNode = structure.getWindowNodeAt(i)
            val windowTitle = windowNode.title?.toString() ?: ""
            // Nodes first: the domain the browser reports for the page wins over the shared URL and
            // the window title, which may be left from an earlier page or name another site.
            parseNode(windowNode.rootViewNode, parsed)
            
            if (parsed.packageName in BROWSER_PACKAGES) {
                // The shared browser URL is used only when no node reported a domain.
                if (parsed.webDomain.isNullOrEmpty()) currentBrowserUrl?.let { url ->
                    parsed.webDomain = extractDomainFromUrl(url)
                }
                // The window title is the last fallback, and only a match from extractWebDomain is
                // kept.
                if (parsed.webDomain.isNullOrEmpty()) {
                    extractWebDomain(windowTitle)?.let {
                        parsed.webDomain = it
                    }
                }
            }
        }
        
        return parsed
    }
    
    private fun extractDomainFromUrl(url: String): String {
        return url.removePrefix("https://")
            .removePrefix("http://")
            .removePrefix("www.")
            .split("/").firstOrNull()
            .orEmpty()
            .split("?").firstOrNull()
            .orEmpty()
            .split("#").firstOrNull()
            .orEmpty()
            .lowercase()
    }
    
    /**
     * Parse AssistStructure nodes — with field classification
     */
    private fun parseNode(
        node: android.app.assist.AssistStructure.ViewNode?, 
        parsed: ParsedStructure, 
        depth: Int = 0
    ) {
        // Stops at depth 50, so a very deep view tree cannot overflow the stack.
        if (node == null || depth > 50) return
        
        // An exception inside a node drops the rest of that node's subtree, but keeps whatever it
        // had already recorded in parsed.
        try {
            val autofillId = node.autofillId
            val autofillType = node.autofillType
            val autofillHints = node.autofillHints
            val inputType = node.inputType
            
            // Extract node properties
            val className = (node.className ?: "").lowercase()
            val nodeHint = (node.hint ?: "").lowercase()
            val resourceId = (node.idEntry ?: "").lowercase()
            val htmlTag = (node.htmlInfo?.tag ?: "").lowercase()
            // Attribute names and values are lowercased here, which is why detectFieldType
            // compares them with lowercase literals.
            val attributes: Map<String, String> = try {
                val htmlInfo = node.htmlInfo
                if (htmlInfo != null) {
                    val attrs = htmlInfo.attributes
                    if (attrs != null) {
                        attrs.associate { it.first.lowercase() to it.second.lowercase() }
                    } else {
                        emptyMap()
                    }
                } else {
                    emptyMap()
                }
            } catch (_: Exception) {
                emptyMap()
            }
            
            // Extract web domain (only browsers report the domain of the page they show)
            node.webDomain?.takeIf { parsed.packageName in BROWSER_PACKAGES }?.let { domain ->
                if (parsed.webDomain == null || parsed.webDomain.isNullOrEmpty()) {
                    parsed.webDomain = domain.removePrefix("www.").lowercase()
                }
            }
            
            // A node counts as a text field if the platform reports text autofill or its class or
            // HTML tag looks like an input.
            val isTextTypeField = autofillType == View.AUTOFILL_TYPE_TEXT
            val isTextEditField = className.contains("edittext") || 
                                  className.contains("textinputedittext") ||
                                  className.contains("appcompatedittext") ||
                                  className.contains("reactedittext") ||
                                  className.contains("textinput") ||
                                  htmlTag == "input"
            
            // === CLASSIFY EVERY TEXT FIELD ===
            if (autofillId != null && (isTextTypeField || isTextEditField)) {
                val fieldType = detectFieldType(autofillHints, nodeHint, resourceId, inputType, className, htmlTag, attributes, node)
                
                when (fieldType) {
                    FieldType.USERNAME -> {
                        // Each slot keeps the first field found in depth-first order; later fields
                        // of the same type are ignored.
                        if (parsed.usernameId == null) parsed.usernameId = autofillId
                    }
                    FieldType.EMAIL -> {
                        if (parsed.emailId == null) parsed.emailId = autofillId
                        // An email or phone field also takes the username slot if it is still
                        // empty, so one field can hold two slots.
                        if (parsed.usernameId == null) parsed.usernameId = autofillId // Email can be username
                    }
                    FieldType.PHONE -> {
                        if (parsed.phoneId == null) parsed.phoneId = autofillId
                        if (parsed.usernameId == null) parsed.usernameId = autofillId // Phone can be username
                    }
                    FieldType.PASSWORD -> {
                        if (parsed.passwordId == null) parsed.passwordId = autofillId
                    }
                    FieldType.OTP -> {
                        if (parsed.otpId == null) parsed.otpId = autofillId
                    }
                    FieldType.EXCLUDED -> {
                        // Skip this field — not for autofill
                    }
                    FieldType.UNKNOWN -> {
                        // For UNKNOWN: if passwordId exists and this is text, assume it's username
                        if (parsed.passwordId != null && parsed.usernameId == null && isTextInputField(inputType)) {
                            parsed.usernameId = autofillId
                        }
                    }
                }
            }
            
            // Recursively process children
            for (i in 0 until node.childCount) {
                // Children are visited in index order after their parent.
                parseNode(node.getChildAt(i), parsed, depth + 1)
            }
            
        } catch (e: Exception) {
            // Silently continue on errors
        }
    }

    /**
     * Filled in place during a single parse; its vars are the slots that parseNode writes in
     * first-come order.
     */
    data class ParsedStructure(
        var packageName: String = "",
        var webDomain: String? = null,
        var usernameId: AutofillId? = null,
        var emailId: AutofillId? = null,
        var phoneId: AutofillId? = null,
        var passwordId: AutofillId? = null,
        var otpId: AutofillId? = null
    ) {
        /**
         * Decides whether a response is built at all.
         */
        fun hasAutofillableFields(): Boolean = 
            passwordId != null || otpId != null
        
        /**
         * Decides whether a password search runs; any one of the four slots is enough.
         */
        fun hasCredentialFields(): Boolean = 
            usernameId != null || emailId != null || phoneId != null || passwordId != null
        
        /**
         * Used as the field list for the login-gated response; distinct removes a field that fills
         * two slots.
         */
        fun getAllIds(): List<AutofillId> = 
            listOfNotNull(usernameId, emailId, phoneId, passwordId, otpId).distinct()
    }
}
