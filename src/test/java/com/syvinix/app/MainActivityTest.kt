/*
 * Robolectric tests that drive MainActivity the way its page and its user would. They cover
 * startup and offline handling, the "AndroidInterface" JavaScript bridge, downloads, the file
 * chooser, the shake-opened settings sheet and the permissions dialog. Each test builds a fresh
 * activity with start(). Outcomes are read back from shadows of the system services: the WebView,
 * connectivity, sensors, the content resolver, notifications and toasts. Work that the activity
 * posts to the main thread is flushed with looper.idle. Saves that finish off the main thread are
 * polled with waitFor.
 */
package com.syvinix.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.autofill.AutofillManager
import android.webkit.WebChromeClient
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.AndroidKeyStoreStandIn
import unnamed.ThemeColorsKt

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * This sensor is registered in setUp, before any activity is built, so the activity can find
     * an accelerometer. shake() sends its readings through it.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    /**
     * The URI where the tests expect the first file saved to Downloads to be written. Output
     * streams registered for it capture the bytes, or make the writes fail.
     */
    private val firstDownload = Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1")

    /**
     * setUp must run before start(). It installs AndroidKeyStoreStandIn and adds the accelerometer
     * to the sensor service.
     */
    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(accelerometer)
    }

    /**
     * Capabilities with no transport count as offline, which the offline tests rely on. Adding
     * Wi-Fi counts as online. The change applies to the current active network.
     */
    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The object the activity registered on its WebView under "AndroidInterface". It is cast so
     * that tests can call the bridge methods directly, as the page's script would.
     */
    private fun bridge(a: MainActivity) = shadowOf(a.webView).getJavascriptInterface("AndroidInterface") as MainActivity.JsBridge
    private fun lastJs(a: MainActivity) = shadowOf(a.webView).lastEvaluatedJavascript
    /**
     * Toasts use a custom layout, so the text is matched inside R.id.toast_text of any shown
     * custom toast, not as plain toast text.
     */
    private fun toasted(text: String) = ShadowToast.showedCustomToast(text, R.id.toast_text)
    /**
     * Text of the latest toast only. It is null when no toast has been shown.
     */
    private fun toastText() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()
    /**
     * singleOrNull gives null both when no notification is posted and when more than one is.
     */
    private fun notification(a: MainActivity): Notification? = shadowOf(a.notificationManager).allNotifications.singleOrNull()
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    private fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)
    /**
     * NO_WRAP keeps the encoding on one line with no newlines.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
    /**
     * The stream must be registered before the save starts, so the bytes the activity writes land
     * in the returned buffer.
     */
    private fun collectDownload(): ByteArrayOutputStream =
        ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(firstDownload, it) }

    /**
     * Polls up to 300 times with 10 ms sleeps, about 3 seconds. The main looper is idled on each
     * round so that results posted back to the main thread, such as toasts, can appear.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(300) { looper.idle(); if (done()) return; Thread.sleep(10) }
        fail("timed out waiting for $what")
    }

    /**
     * Sends one strong reading on the x axis to the accelerometer's listeners. It then advances
     * the main looper 500 ms so that delayed work for showing the sheet has run.
     */
    private fun shake(a: MainActivity) {
        shadowOf(a.getSystemService(SensorManager::class.java))
            .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(40f, 0f, 0f)).build())
        looper.idleFor(Duration.ofMillis(500))
    }

    /**
     * nextStartedActivity takes the next entry from the queue of started activities. Each call
     * therefore checks the launch made since the previous call.
     */
    private fun startedAction(a: MainActivity) = shadowOf(a).nextStartedActivity?.action

    // --- Start ---

    @Test fun startLoadsTheVaultUnderTheSplashAndThePageEndHidesItAndInjectsTheBridge() {
        // When online, the first launch loads homeUrl and clears is_first_launch. The splash stays
        // visible until the page finishes loading.
        val a = start()
        assertEquals(a.homeUrl, shadowOf(a.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, a.splashScreen!!.visibility)
        assertFalse(a.preferences.getBoolean("is_first_launch", true))
        // Calls the WebView client's callback directly, standing in for a real page load. This
        // runs the splash-hiding step and the bridge injection.
        shadowOf(a.webView).webViewClient.onPageFinished(a.webView, a.homeUrl)
        assertEquals(View.GONE, a.splashScreen!!.visibility)
        assertTrue(lastJs(a).contains("window._sendBlob = sendBlob"))
    }

    /**
     * On a first launch while offline, an inline offline page is loaded. A retry that is still
     * offline only tells the page to show its failure and keeps the first-launch flag. A retry
     * once online loads the vault and clears the flag.
     */
    @Test fun firstLaunchOfflineShowsTheOfflinePageAndRetryLoadsTheVaultOnceOnline() {
        online(false)
        val a = start()
        assertTrue(shadowOf(a.webView).lastLoadDataWithBaseURL.data.contains("No Internet Connection"))
        bridge(a).retryConnection(); looper.idle()
        assertEquals("showRetryFailed();", lastJs(a))
        assertTrue(a.preferences.getBoolean("is_first_launch", true))
        online(true)
        bridge(a).retryConnection(); looper.idle()
        assertEquals(a.homeUrl, shadowOf(a.webView).lastLoadedUrl)
        assertFalse(a.preferences.getBoolean("is_first_launch", true))
    }

    /**
     * Once a launch has cleared is_first_launch, an offline start loads the vault anyway and never
     * loads the offline page.
     */
    @Test fun laterLaunchOfflineStillLoadsTheVault() {
        app.getSharedPreferences("app_preferences", 0).edit().putBoolean("is_first_launch", false).commit()
        online(false)
        val a = start()
        assertEquals(a.homeUrl, shadowOf(a.webView).lastLoadedUrl)
        assertNull(shadowOf(a.webView).lastLoadDataWithBaseURL)
    }

    // --- JsBridge ---

    @Test fun pageSessionSignsTheApiInAndLogoutSignsItOut() {
        // onSessionUpdate passes the page's token and user id to syviNixApi. onLogout removes the
        // token.
        val a = start()
        bridge(a).onSessionUpdate("token-1", "user-1")
        assertEquals("token-1", a.syviNixApi.getAuthToken())
        assertEquals("user-1", a.syviNixApi.getUserId())
        bridge(a).onLogout()
        assertNull(a.syviNixApi.getAuthToken())
    }

    /**
     * The blob is decoded and written off the main thread, so the test waits for the toast. The
     * stored display name gets digits after the base name, export_<digits>.csv. The toast and the
     * notification keep the page's name.
     */
    @Test fun blobDataIsSavedToDownloadsWithACompletionNotification() {
        val a = start()
        val out = collectDownload()
        bridge(a).onBlobData(b64("vault export"), "export.csv", "text/csv")
        waitFor("the saved toast") { toasted("Saved to Downloads: export.csv") }
        assertEquals("vault export", out.toString())
        val values = shadowOf(a.contentResolver).insertStatements.single().contentValues
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("export_\\d+\\.csv")))
        assertEquals("Download complete", notification(a)!!.title())
        assertEquals("export.csv", notification(a)!!.text())
    }

    /**
     * Two failures are checked: a string that is not base64, then a stream whose write throws.
     * Both are reported as a save failure. The second toast carries the exception's message.
     */
    @Test fun blobDataThatCannotBeDecodedOrWrittenIsReportedAsASaveFailure() {
        val a = start()
        bridge(a).onBlobData("not base64 @@", "a.txt", "text/plain")
        waitFor("the decode failure") { toastText()?.startsWith("Failed to save file:") == true }
        shadowOf(a.contentResolver).registerOutputStream(firstDownload, object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
        })
        bridge(a).onBlobData(b64("x"), "b.txt", "text/plain")
        waitFor("the write failure") { toasted("Failed to save file: disk full") }
    }

    /**
     * 52428800 bytes is 50 MiB. "AAAA" decodes to 3 bytes, and 52428800 / 3 + 1 = 17476267
     * repeats, which decodes to 52428801 bytes, one byte over. Nothing may be inserted into the
     * content resolver.
     */
    @Test fun blobOverFiftyMegabytesIsRefused() {
        val a = start()
        bridge(a).onBlobData("AAAA".repeat(52428800 / 3 + 1), "big.bin", "")
        waitFor("the too-large toast") { toasted("File too large. Please use chunked transfer.") }
        assertTrue(shadowOf(a.contentResolver).insertStatements.isEmpty())
    }

    /**
     * The declared total size is 6 bytes. Each chunk carries a progress percent, which is shown in
     * the notification. Finishing joins the chunks into "abcdef", posts the completion
     * notification, and updates the Downloads row with IS_PENDING set to 0.
     */
    @Test fun chunkedTransferWritesTheFileWithProgressAndCompletion() {
        val a = start()
        val out = collectDownload()
        val b = bridge(a)
        assertTrue(b.startChunkedTransfer("movie.mp4", "video/mp4", 6)); looper.idle()
        assertTrue(toasted("Downloading movie.mp4"))
        assertTrue(b.writeChunk(b64("abc"), 50)); looper.idle()
        assertEquals("Downloading", notification(a)!!.title())
        assertEquals(50, notification(a)!!.extras.getInt(Notification.EXTRA_PROGRESS))
        assertTrue(b.writeChunk(b64("def"), 100))
        assertTrue(b.finishChunkedTransfer()); looper.idle()
        assertEquals("abcdef", out.toString())
        assertEquals("Download complete", notification(a)!!.title())
        assertEquals("movie.mp4", notification(a)!!.text())
        assertEquals(0, shadowOf(a.contentResolver).updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    /**
     * Cancelling deletes the Downloads row created at the start, removes the progress notification
     * and tells the user.
     */
    @Test fun cancelledChunkedTransferDropsTheFileAndItsNotification() {
        val a = start()
        collectDownload()
        val b = bridge(a)
        b.startChunkedTransfer("movie.mp4", "video/mp4", 6); looper.idle()
        b.cancelChunkedTransfer(); looper.idle()
        assertEquals(listOf(firstDownload), shadowOf(a.contentResolver).deletedUris)
        assertNull(notification(a))
        assertTrue(toasted("Transfer cancelled"))
    }

    /**
     * A chunk that cannot be decoded makes writeChunk return false, and the error is reported in a
     * toast.
     */
    @Test fun chunkThatCannotBeDecodedFailsTheWrite() {
        val a = start()
        collectDownload()
        val b = bridge(a)
        b.startChunkedTransfer("movie.mp4", "video/mp4", 6)
        assertFalse(b.writeChunk("A", 10)); looper.idle() // one base64 digit is no byte
        assertTrue(toastText()!!.startsWith("Failed to write chunk:"))
    }

    /**
     * onThemeChanged recolours the bars and the splash on the main thread and saves app_theme. The
     * new activity built at the end reads the saved theme, so its navigation bar uses the light
     * colour too.
     */
    @Test fun themeChangeRecoloursAndIsKept() {
        val a = start()
        bridge(a).onThemeChanged("light"); looper.idle()
        val white = ThemeColorsKt.systemBarColor("light")
        assertEquals("light", a.preferences.getString("app_theme", null))
        assertEquals(white, a.window.statusBarColor)
        assertEquals(white, (a.splashScreen!!.background as ColorDrawable).color)
        assertEquals(white, start().window.navigationBarColor)
    }

    @Test fun blobErrorIsShown() {
        val a = start()
        bridge(a).onBlobError("Blob URL expired"); looper.idle()
        assertTrue(toasted("Blob URL expired"))
    }

    /**
     * On the test's default SDK, requestStoragePermission asks for nothing and storage counts as
     * granted. SDK_INT is forced to Android 9 through reflection and restored in finally, so later
     * tests see the real value. Below Android 10 the request uses code 102, and granting it shows
     * a toast.
     */
    @Test fun storagePermissionIsAskedOnlyBelowAndroid10() {
        val a = start()
        bridge(a).requestStoragePermission(); looper.idle()
        assertNull(shadowOf(a).lastRequestedPermission)
        assertTrue(bridge(a).hasStoragePermission())
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            bridge(a).requestStoragePermission(); looper.idle()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(102, asked.requestCode)
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in asked.requestedPermissions)
        a.onRequestPermissionsResult(102, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(toasted("Storage access granted."))
    }

    // --- Downloads and files from the page ---

    @Test fun pageDownloadsGoToDownloadManagerTheSaverOrThePagesBlobSender() {
        // Three kinds of download URL are tested. An http(s) URL is queued with DownloadManager,
        // named from Content-Disposition. A data: URL is decoded and saved like blob data. A blob:
        // URL is handed back to the page as script that fetches it and passes the result to
        // window._sendBlob.
        val a = start()
        val listener = shadowOf(a.webView).downloadListener
        listener.onDownloadStart("https://files.example/report.pdf", "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        assertEquals(1, shadowOf(a.getSystemService(DownloadManager::class.java)).requestCount)
        assertTrue(toasted("Download started: report.pdf"))

        val out = collectDownload()
        listener.onDownloadStart("data:text/plain;base64,${b64("hi")}", "UA", "attachment; filename=\"hi.txt\"", "text/plain", 2)
        waitFor("the data URL to be saved") { toasted("Saved to Downloads: hi.txt") }
        assertEquals("hi", out.toString())

        listener.onDownloadStart("blob:https://syvinix.vercel.app/42", "UA", "attachment; filename=\"k.json\"", "application/json", 2)
        // The evaluated script may carry escaped slashes, so they are unescaped before matching.
        val js = lastJs(a).replace("\\/", "/")
        assertTrue(js.contains("fetch(\"blob:https://syvinix.vercel.app/42\")"))
        assertTrue(js.contains("window._sendBlob(b, \"k.json\", \"application/json\")"))
    }

    /**
     * With null params, the activity still opens an ACTION_CHOOSER that wraps ACTION_GET_CONTENT.
     * The picked URI is passed to the page's callback. The second half sets up a camera and its
     * permission and asks for an image with capture enabled.
     */
    @Test fun fileChooserOpensTheChooserAndHandsItsResultToThePage() {
        val a = start()
        var picked: Array<Uri>? = null
        assertTrue(shadowOf(a.webView).webChromeClient.onShowFileChooser(a.webView, { picked = it }, null))
        val chooser = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        assertEquals(Intent.ACTION_GET_CONTENT, (chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.action)
        val file = Uri.parse("content://docs/7")
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)

        // A camera that saved the photo to the given file may hand back an empty intent.
        shadowOf(a.packageManager).setSystemFeature("android.hardware.camera.any", true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val photo = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = true
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        shadowOf(a.webView).webChromeClient.onShowFileChooser(a.webView, { picked = it }, photo)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        // With an empty result intent, the callback still gets one URI, the photo file ending in
        // .jpg.
        assertTrue(picked!!.single().path!!.endsWith(".jpg"))
    }

    // --- Settings sheet ---

    @Test fun shakeOpensTheSettingsSheetAndEachRowDoesItsJob() {
        // The sheet opens with default states: neither service enabled, biometric on and
        // sensitivity medium. Each row is then tapped and its stored effect checked. Sensitivity
        // goes from medium to high, so the squared threshold is 2.0 * 2.0 = 4. Turning biometric
        // off hides the auth method row.
        val a = start()
        shake(a)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bottomSheetContainer).visibility)
        assertEquals("Not enabled", a.accessibilityStatusText!!.text)
        assertEquals("Not enabled", a.autofillStatusText!!.text)
        assertTrue(a.biometricSwitch!!.isChecked)
        assertEquals("Medium", a.shakeSensitivityText!!.text)

        a.findViewById<View>(R.id.authMethodRow).performClick()
        assertEquals("pin", a.preferences.getString("autofill_auth_method", null))
        assertEquals("App PIN", a.authMethodText!!.text)
        a.findViewById<View>(R.id.useBiometricRow).performClick()
        assertFalse(a.preferences.getBoolean("use_biometric_autofill", true))
        assertEquals(View.GONE, a.findViewById<View>(R.id.authMethodRow).visibility)
        a.findViewById<View>(R.id.shakeSensitivityRow).performClick()
        assertEquals("high", a.preferences.getString("shake_sensitivity", null))
        assertEquals("High", a.shakeSensitivityText!!.text)
        assertEquals(4f, a.shakeThresholdSq, 0.001f)
        a.findViewById<View>(R.id.clearCacheRow).performClick()
        assertTrue(shadowOf(a.webView).wasClearCacheCalled())
        assertTrue(toasted("Cache cleared"))
        a.findViewById<View>(R.id.accessibilityServiceRowSheet).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, startedAction(a))
        a.findViewById<View>(R.id.autofillServiceRowSheet).performClick()
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, startedAction(a))

        // A tap on the dimmed container closes the sheet. The looper is advanced 1 second so the
        // hide has finished before visibility is checked.
        a.findViewById<View>(R.id.bottomSheetContainer).performClick() // a tap outside the sheet
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, a.findViewById<View>(R.id.bottomSheetContainer).visibility)
        assertFalse(a.sheetVisible)
    }

    /**
     * A drag of 2000 px down the handle, sent as down, move and up events, must close the sheet.
     */
    @Test fun draggingTheSheetDownHidesIt() {
        val a = start()
        shake(a)
        val handle = a.findViewById<View>(R.id.dragHandle)
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 2000f, MotionEvent.ACTION_UP to 2000f)) {
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, y, 0))
        }
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, a.findViewById<View>(R.id.bottomSheetContainer).visibility)
    }

    // --- Permissions dialog ---

    @Test fun permissionsDialogShowsTwoSecondsAfterStartAndIgnoreStopsIt() {
        // The dialog appears 2 seconds after start, and its rows open the two system settings
        // screens. After Ignore, a second activity waits 3 seconds and shows no new dialog, so the
        // total count of shown dialogs stays at 1.
        val a = start()
        looper.idleFor(Duration.ofSeconds(2))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Not enabled", a.dialogAccessibilityText!!.text)
        dialog.findViewById<View>(R.id.accessibilityServiceRow).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, startedAction(a))
        dialog.findViewById<View>(R.id.autofillServiceRow).performClick()
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, startedAction(a))
        dialog.findViewById<View>(R.id.ignoreButton).performClick()
        assertFalse(dialog.isShowing)
        start()
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    /**
     * Both services are enabled through secure settings, with autofill marked supported. A pause
     * and resume then makes the activity drop statusDialog and show autofill as enabled.
     */
    @Test fun permissionsDialogClosesOnReturnOnceBothServicesAreEnabled() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(a.statusDialog!!.isShowing)
        Settings.Secure.putString(a.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${a.packageName}/com.syvinix.app.accessibility.SyviNixAccessibilityService")
        Settings.Secure.putInt(a.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(a.contentResolver, "autofill_service", "${a.packageName}/com.syvinix.app.autofill.SyviNixAutofillService")
        shadowOf(a.getSystemService(AutofillManager::class.java)).setAutofillSupported(true)
        controller.pause().resume()
        assertNull(a.statusDialog)
        assertEquals("Enabled", a.dialogAutofillText!!.text)
    }
}
