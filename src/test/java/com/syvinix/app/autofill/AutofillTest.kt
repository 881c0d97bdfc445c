package com.syvinix.app.autofill

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.os.Looper
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvinix.app.R
import com.syvinix.app.api.SyviNixApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.AndroidKeyStoreStandIn
import stubs.VaultServer
import java.time.Duration

/** Stand-in vault with user u1 (PIN 12345) signed in, holding a github.com login and a gitlab.com one. */
internal fun signedInVault(ctx: Context): SyviNixApi {
    AndroidKeyStoreStandIn.install()
    VaultServer.start()
    VaultServer.addUser("tok-1", "u1", "12345")
    // Both saves go through the API while the server runs, so both logins are on the server before
    // any test sends a fill request.
    return SyviNixApi(ctx).apply {
        setAuthToken("tok-1", "u1")
        runBlocking {
            savePassword("https://github.com/login", "octo", "octo@example.com", "gh-secret", "GitHub").getOrThrow()
            savePassword("https://gitlab.com", "other", "", "gl-secret", "GitLab").getOrThrow()
        }
    }
}

/**
 * Index n holds the id of the key for digit n; press() relies on this by subtracting '0' from each
 * character.
 */
internal val NUM_KEYS = listOf(R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9)

/** Runs the main looper, letting IO work finish, until [done]. */
internal fun waitUntil(done: () -> Boolean) {
    // 1500 rounds give about 30 s before the error. Each round advances the main looper's clock by
    // 50 ms and sleeps 20 ms of real time so background threads can progress.
    repeat(1500) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    error("timed out")
}

@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var api: SyviNixApi
    /**
     * One host activity serves the whole test; each fillRequest replaces its content view.
     */
    private val form = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val user = field("Username")
    /**
     * Differs from the username field only in its hint and in the password variation of its input
     * type.
     */
    private val password = field("Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

    @Before fun setUp() { api = signedInVault(app) }
    @After fun tearDown() { VaultServer.stop(); SyviNixAutofillService.currentBrowserUrl = null }

    private fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) =
        EditText(form).apply { this.hint = hint; inputType = type }

    /** What Android's autofill manager hands the service for [fields] shown by [pkg]. */
    private fun fillRequest(pkg: String, vararg fields: View, webDomain: String? = null): FillResponse? {
        // Each view is detached from any earlier parent first, because addView throws for a view
        // that already has one; this lets one test reuse the same fields across several requests.
        form.setContentView(LinearLayout(form).apply { fields.forEach { (it.parent as? ViewGroup)?.removeView(it); addView(it) } })
        // Runs pending main-thread work so the new views are laid out before the structure is
        // captured.
        shadowOf(Looper.getMainLooper()).idle()
        // The activity component sets the package the request appears to come from.
        val structure = AssistStructure(form, true, 0).apply { activityComponent = ComponentName(pkg, "$pkg.Login") }
        // A web domain on the root node makes the request look like a browser page on that domain.
        webDomain?.let { structure.getWindowNodeAt(0).rootViewNode.webDomain = it }
        val request = FillRequest(1, listOf(FillContext(1, structure, fields[0].autofillId)), emptyList(), null, 0, null, null)
        var done = false
        var response: FillResponse? = null
        // Success keeps the response, which is null when the service offers nothing; a failure
        // also ends the wait and leaves the response null.
        val callback = FillCallback(object : IFillCallback.Stub() {
            override fun onCancellable(signal: ICancellationSignal?) {}
            override fun onSuccess(r: FillResponse?) { response = r; done = true }
            override fun onFailure(requestId: Int, message: CharSequence?) { done = true }
        }, 1)
        // The callback can arrive later from background work, so waitUntil keeps the looper
        // running until it has fired.
        Robolectric.setupService(SyviNixAutofillService::class.java).onFillRequest(request, CancellationSignal(), callback)
        waitUntil { done }
        return response
    }

    /**
     * Robolectric's IntentSender wraps a PendingIntent, whose saved Intent is the one the system
     * would start.
     */
    private fun savedIntent(sender: android.content.IntentSender?) = shadowOf((sender as RoboIntentSender).pendingIntent).savedIntent

    /**
     * Takes the FillResponse the sheet returns under the authentication-result extra and lists the
     * text of its single dataset's values, in field order.
     */
    private fun values(result: Intent?) =
        result!!.getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, FillResponse::class.java)!!
            .datasets.single().fieldValues.map { it.textValue.toString() }

    private fun sheet(intent: Intent) = Robolectric.buildActivity(AutofillBottomSheetActivity::class.java, intent).setup().get()

    private fun press(activity: Activity, keys: String) = keys.forEach {
        // '<' presses backspace; any other character has to be a digit.
        activity.findViewById<View>(if (it == '<') R.id.numBackspace else NUM_KEYS[it - '0']).performClick()
    }

    private fun pinSheet() = sheet(Intent(app, AutofillBottomSheetActivity::class.java)
        .putExtra("auth_type", "pin").putExtra("package_name", "com.github.android")
        .putExtra("username_id", AutofillId(1)).putExtra("password_id", AutofillId(2)))

    /**
     * Waits until the first row is bound, requires exactly one credential in the list, then taps
     * it.
     */
    private fun pickFirst(activity: Activity) {
        val list = activity.findViewById<RecyclerView>(R.id.credentialsList)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    @Test fun signedOutLoginFormOpensTheSheetAsLoginRequired() {
        api.clearAuth()
        val response = fillRequest("com.android.chrome", user, password, webDomain = "www.github.com")!!
        // Once signed out, the response puts authentication over both fields instead of carrying
        // datasets.
        assertEquals(listOf(user.autofillId, password.autofillId), response.authenticationIds.toList())
        val activity = sheet(savedIntent(response.authentication))
        assertEquals("Login required", activity.findViewById<TextView>(R.id.titleText).text)
        activity.findViewById<View>(R.id.openAppButton).performClick()
        // The open-app button starts an activity in this app's own package and closes the sheet.
        assertEquals(app.packageName, shadowOf(app).nextStartedActivity.component!!.packageName)
        assertTrue(activity.isFinishing)
    }

    @Test fun unlockedBrowserLoginGetsThatDomainsCredentials() {
        api.setPinVerified(true)
        SyviNixAutofillService.currentBrowserUrl = "https://gitlab.com/" // left from an earlier page
        val dataset = fillRequest("com.android.chrome", user, password, webDomain = "www.github.com")!!.datasets.single()
        assertEquals(listOf("octo", "gh-secret"), dataset.fieldValues.map { it.textValue.toString() })
    }

    @Test fun lockedLoginGetsDatasetsWhoseSheetFillsAfterThePin() {
        // Without setPinVerified a dataset still comes back, but behind its own authentication
        // sender.
        val dataset = fillRequest("com.github.android", user, password)!!.datasets.single()
        val activity = sheet(savedIntent(dataset.authentication))
        press(activity, "12345")
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(listOf("octo", "gh-secret"), values(shadowOf(activity).resultIntent))
    }

    @Test fun otpFieldAloneGetsTheCurrentTotpCode() {
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putBoolean("use_biometric_autofill", false).commit()
        VaultServer.addTotp("u1", "GitHub", "octo", "JBSWY3DPEHPK3PXP")
        // The form's only field is hinted as a code, and the single dataset fills it with the
        // stored TOTP's current code.
        val dataset = fillRequest("com.github.android", field("Verification code"))!!.datasets.single()
        assertEquals(TotpGenerator.generateTotp("JBSWY3DPEHPK3PXP"), dataset.fieldValues.single().textValue.toString())
        val shown = dataset.getFieldPresentation(0)!!.apply(app, FrameLayout(app)).findViewById<TextView>(R.id.autofill_text)
        // The label is the issuer, a bullet, six digits and a number of seconds in parentheses,
        // for example "GitHub • 123456 (17s)".
        assertTrue(shown.text.toString(), Regex("GitHub • \\d{6} \\(\\d+s\\)").matches(shown.text))
    }

    @Test fun excludedPackagesAndSearchFieldsGetNothingAndUnknownAppsTheirDomain() {
        api.setPinVerified(true)
        // The settings package and a package containing "keyboard" get no response, and a form
        // with only Search and Comment fields gets none either.
        assertNull(fillRequest("com.android.settings", user, password))
        assertNull(fillRequest("com.example.keyboard", user, password))
        assertNull(fillRequest("com.github.android", field("Search"), field("Comment")))
        // An unknown app's domain is its second label + ".com"; "times" holds "ime" but is no keyboard.
        val dataset = fillRequest("com.gitlab.times", user, password)!!.datasets.single()
        assertEquals(listOf("other", "gl-secret"), dataset.fieldValues.map { it.textValue.toString() })
    }

    @Test fun loginFieldsWhoseHintOrIdAlsoHoldAnExcludedWordAreFilled() {
        api.setPinVerified(true)
        password.id = R.id.errorText // "text" is an excluded word, as "address" is
        // The username field's hint and the password field's id each hold an excluded word, yet
        // both fields are filled with the GitHub login.
        val dataset = fillRequest("com.github.android", field("Email address"), password)!!.datasets.single()
        assertEquals(listOf("octo", "gh-secret"), dataset.fieldValues.map { it.textValue.toString() })
    }

    @Test fun pinPadVerifiesThenListsAndPickingFillsTheForm() {
        val activity = pinSheet()
        // "9<" types a digit and erases it, so only 12345 is entered; the right PIN then shows the
        // credential list, where only the GitHub login matches com.github.android.
        press(activity, "9<12345")
        pickFirst(activity)
        assertEquals(listOf("octo", "gh-secret"), values(shadowOf(activity).resultIntent))
    }

    @Test fun wrongPinShowsInvalidPinAndClearsTheDots() {
        val activity = pinSheet()
        // The fifth digit submits the PIN without any other key being pressed.
        press(activity, "99999")
        val error = activity.findViewById<TextView>(R.id.errorText)
        waitUntil { error.visibility == View.VISIBLE }
        assertEquals("Invalid PIN", error.text)
        val dot = activity.findViewById<View>(R.id.pinDot1).background
        // After the failure the first dot is back to its empty drawable.
        assertEquals(R.drawable.pin_dot_empty, shadowOf(dot).createdFromResId)
    }

    @Test fun biometricMatchUnlocksTheSameWay() {
        // A secure keyguard lets the sheet offer the biometric prompt as soon as it opens.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        val activity = pinSheet()
        waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.failCurrentSessionOnce() // a finger that does not match leaves the prompt open
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(activity.isFinishing)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        pickFirst(activity)
        // A biometric match sets the same verified flag that a right PIN sets.
        assertTrue(api.isPinVerified())
        assertEquals(listOf("octo", "gh-secret"), values(shadowOf(activity).resultIntent))
    }

    @Test fun screenOffDropsPinVerificationAndTheCache() {
        // The service is created first so that it can receive the screen-off broadcast below.
        Robolectric.setupService(SyviNixAutofillService::class.java)
        // Verifying the PIN and searching unlock the cache and fill it with the github.com
        // results.
        runBlocking { api.verifyPin("12345").getOrThrow(); api.searchPasswords("github.com").getOrThrow() }
        VaultServer.stop() // from here only the cache could answer
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Idling the looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(api.isPinVerified())
        // The search fails, so the cache no longer answers either.
        assertTrue(runBlocking { api.searchPasswords("github.com") }.isFailure)
    }
}
