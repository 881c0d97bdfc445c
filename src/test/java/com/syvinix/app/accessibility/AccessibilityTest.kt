/*
 * Robolectric tests of SyviNixAccessibilityService together with DeviceAuthActivity. The vault
 * comes from signedInVault and is served by VaultServer, which tearDown stops. focusField sends
 * the focus event the framework would send for a password field. The service then either starts
 * DeviceAuthActivity, which the tests build from the recorded intent, or shows its PIN sheet as a
 * window-manager overlay. Picking the first credential in the overlay must write the password into
 * the field and remove the overlay.
 */
package com.syvinix.app.accessibility

import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvinix.app.R
import com.syvinix.app.api.SyviNixApi
import com.syvinix.app.autofill.NUM_KEYS
import com.syvinix.app.autofill.signedInVault
import com.syvinix.app.autofill.waitUntil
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import stubs.VaultServer

@RunWith(RobolectricTestRunner::class)
class AccessibilityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var api: SyviNixApi
    private lateinit var service: SyviNixAccessibilityService
    /**
     * A password-type field. Accessibility actions on its node are forwarded to it, so a fill
     * shows up in field.text.
     */
    private val field = EditText(app).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }

    @Before fun setUp() {
        api = signedInVault(app)
        service = Robolectric.setupService(SyviNixAccessibilityService::class.java)
    }

    @After fun tearDown() = VaultServer.stop()

    /** The framework's part: GitHub's app reports its password field focused; actions on its node reach the field. */
    private fun focusField(pkg: String = "com.github.android") {
        val node = field.createAccessibilityNodeInfo()
        Shadow.extract<ShadowAccessibilityNodeInfo>(node).setOnPerformActionListener { action, args -> field.performAccessibilityAction(action, args) }
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED).apply { packageName = pkg }
        Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(node)
        service.onAccessibilityEvent(event)
    }

    /**
     * The sheet is the last view added to the window manager that contains R.id.bottomSheet. This
     * is null once the overlay has been removed.
     */
    private fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))
        .views.lastOrNull { it.findViewById<View>(R.id.bottomSheet) != null }

    /**
     * The service only records an intent. The activity is built here from that intent, by default
     * the next one started.
     */
    private fun deviceAuth(intent: Intent = shadowOf(app).nextStartedActivity) =
        Robolectric.buildActivity(DeviceAuthActivity::class.java, intent).setup().get()

    /**
     * The list fills asynchronously, so the helper waits for the first row to be bound before
     * tapping it.
     */
    private fun pickFirst() {
        val list = overlay()!!.findViewById<RecyclerView>(R.id.credentialsList)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    /**
     * Each character is a digit, and it picks its key from NUM_KEYS by index.
     */
    private fun press(keys: String) = keys.forEach { overlay()!!.findViewById<View>(NUM_KEYS[it - '0']).performClick() }

    private fun usePinMethod() = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit()
        .putString("autofill_auth_method", "pin").commit()

    /**
     * The package com.github.android is asked for as github.com. A successful biometric prompt
     * marks the PIN as verified, and then shows the overlay.
     */
    @Test fun focusedPasswordFieldGetsThePickedPasswordAfterDeviceAuth() {
        focusField()
        val auth = shadowOf(app).nextStartedActivity
        assertEquals("github.com", auth.getStringExtra(DeviceAuthActivity.EXTRA_DOMAIN))
        deviceAuth(auth)
        waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil { overlay() != null }
        assertTrue(api.isPinVerified())
        pickFirst()
        assertEquals("gh-secret", field.text.toString())
        assertNull(overlay())
    }

    /**
     * Per the test's name, com.gitlab.shop must map to gitlab.com.
     */
    @Test fun unknownAppIsAskedForUnderItsPackagesReversedFirstTwoLabels() {
        focusField("com.gitlab.shop")
        assertEquals("gitlab.com", shadowOf(app).nextStartedActivity.getStringExtra(DeviceAuthActivity.EXTRA_DOMAIN))
    }

    /**
     * The wait ends on either the prompt or finishing, so a wrong early finish fails at the
     * assertion rather than timing out. SDK_INT is restored in finally.
     */
    @Test fun deviceAuthPromptsOnAndroid10Too() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true) // a screen lock is set
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        val activity = try {
            deviceAuth(Intent()).also { waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null || it.isFinishing } }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertFalse(activity.isFinishing)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil { activity.isFinishing }
        assertEquals(DeviceAuthActivity.ACTION_AUTH_SUCCESS, shadowOf(app).broadcastIntents.last().action)
    }

    /**
     * After a cancel, focusing the same field again must start no new auth and show no overlay,
     * and the field stays empty.
     */
    @Test fun cancelledAuthLeavesTheFieldEmptyAndIsNotAskedAgainAtOnce() {
        focusField()
        val auth = deviceAuth()
        waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        waitUntil { auth.isFinishing }
        focusField()
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(overlay())
        assertEquals("", field.text.toString())
    }

    /**
     * With the PIN method, the PIN is typed in the sheet itself. Five wrong digits show "Invalid
     * PIN" and reset the fifth dot to empty. The VaultServer accepts 12345.
     */
    @Test fun appPinMethodTakesThePinInTheSheet() {
        usePinMethod()
        focusField()
        press("99999")
        val error = overlay()!!.findViewById<TextView>(R.id.errorText)
        waitUntil { error.visibility == View.VISIBLE }
        assertEquals("Invalid PIN", error.text)
        assertEquals(R.drawable.pin_dot_empty, shadowOf(overlay()!!.findViewById<View>(R.id.pinDot5).background).createdFromResId)
        press("12345")
        pickFirst()
        assertEquals("gh-secret", field.text.toString())
    }

    /**
     * A screen-off broadcast must remove the overlay and clear the verified PIN.
     */
    @Test fun screenOffLocksAndHidesTheSheet() {
        usePinMethod()
        focusField()
        api.setPinVerified(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(overlay())
        assertFalse(api.isPinVerified())
    }

    /**
     * A lockout error, the back key and a tap on the root content view must each end the activity
     * with an ACTION_AUTH_CANCELLED broadcast limited to the app's own package. None of them marks
     * the PIN as verified.
     */
    @Test fun deviceAuthErrorBackKeyAndOverlayTapEachCancel() {
        val ways = listOf<(DeviceAuthActivity) -> Unit>(
            { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked") },
            { it.onBackPressedDispatcher.onBackPressed() },
            { it.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick() })
        for (way in ways) {
            val activity = deviceAuth(Intent())
            waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
            way(activity)
            waitUntil { activity.isFinishing }
            assertEquals(DeviceAuthActivity.ACTION_AUTH_CANCELLED, shadowOf(app).broadcastIntents.last().action)
            assertEquals(app.packageName, shadowOf(app).broadcastIntents.last().`package`)
        }
        assertFalse(api.isPinVerified())
    }
}
