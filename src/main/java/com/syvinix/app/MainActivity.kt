/*
 * Hosts a full-screen WebView that shows a web app and adds native features around it: a settings
 * bottom sheet toggled by shaking the phone, a file chooser that can offer camera capture,
 * downloads through DownloadManager or through base64 data sent from the page, and the
 * storage-permission round trips these need. The page calls native code through the inner JsBridge
 * class, which is exposed as window.AndroidInterface. When a permission dialog interrupts a
 * request, its arguments wait in the pending* fields until onRequestPermissionsResult picks them
 * up by request code. The theme string read in onCreate drives every color used here, and the
 * sheet is inflated from its ViewStub only on its first showing.
 */
package com.syvinix.app

import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.autofill.AutofillManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.syvinix.app.api.SyviNixApi

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.ClickListenerWrapper
import unnamed.SettingsRowClickListener
import unnamed.HideAnimationEnd
import unnamed.MainActivityRunnable
import unnamed.DownloadListenerImpl
import unnamed.ChunkedUiRunnable
import unnamed.DragTouchListener
import unnamed.ErrorToastRunnable
import unnamed.SheetCloseListener
import unnamed.ToastRunnable
import unnamed.InitCoroutine
import unnamed.ThemeColorsKt
import unnamed.SaveFileCoroutine
import unnamed.ChunkWriteRunnable
import unnamed.LayoutListener
import unnamed.ThemePalette
import unnamed.WebChromeClientImpl
import unnamed.WebViewClientImpl
import unnamed.CheckedChangeListener
import unnamed.SheetClickListener
import unnamed.ScrollListener

/**
 * Implements SensorEventListener so the activity itself receives accelerometer events; it
 * registers in onResume and unregisters in onPause, so shakes are only detected while the activity
 * is in the foreground.
 */
class MainActivity : AppCompatActivity(), SensorEventListener {

        /**
         * Assigned in onCreate right after setContentView; any access before that throws
         * UninitializedPropertyAccessException because the property is lateinit.
         */
        lateinit var webView: WebView
        lateinit var sensorManager: SensorManager
        /**
         * Stays null on devices without an accelerometer, and onResume then skips registration, so
         * shake detection is simply absent.
         */
        var accelerometer: Sensor? = null
        /**
         * Wall-clock time in milliseconds of the last accepted shake; the starting value of 0 lets
         * the first shake through the cooldown check.
         */
        var lastShakeTime = 0L
        /**
         * Squared threshold in units of g, so onSensorChanged can compare it with a squared
         * magnitude; the default 3.1 gives 9.61, and onCreate replaces it from the
         * shake_sensitivity preference.
         */
        var shakeThresholdSq = 3.1f * 3.1f
        /**
         * Minimum gap between two accepted shakes, so one physical shake that spans several sensor
         * events toggles the sheet only once.
         */
        val shakeCooldownMs = 1000L
        /**
         * Stays null until onCreate looks up the view, which is why onCreate falls back to
         * findViewById the first time it colors the splash background.
         */
        @JvmField var splashScreen: View? = null
        lateinit var shadowView: View
        /**
         * Theme name passed to ThemeColorsKt for every palette lookup; only a case-insensitive
         * "light" switches the system bar icons to their dark appearance.
         */
        @JvmField var theme = "dark"
        /**
         * Loaded in onCreate when no state is being restored, unless this is the first launch with
         * no network.
         */
        @JvmField val homeUrl = "https://syvinix.vercel.app/"

        /**
         * Callback for the file chooser that is currently open; each path here that ends the
         * chooser hands it a result or null and then clears the field so a later result cannot
         * reach an old callback.
         */
        var filePathCallback: ValueCallback<Array<Uri>>? = null
        /**
         * Holds "file:" plus the absolute path of the temp photo that the camera was asked to
         * fill; onActivityResult uses it when the returned intent carries no data URI.
         */
        var cameraOutputUri: String? = null
        /**
         * Chooser parameters kept while the permission request with code 104 is open; they are
         * reused to reopen the chooser when access is granted.
         */
        var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null
        /**
         * The four pendingDownload fields hold one DownloadManager request while permission
         * request 103 is open; both the grant and the deny branches clear all four.
         */
        var pendingDownloadUrl: String? = null
        var pendingDownloadMimeType: String? = null
        var pendingDownloadFileName: String? = null
        var pendingDownloadUserAgent: String? = null
        /**
         * The three pendingFile fields hold a file decoded from the page while permission request
         * 102 is open; they are cleared before the save starts, or on denial.
         */
        var pendingFileBytes: ByteArray? = null
        var pendingFileName: String? = null
        var pendingFileMimeType: String? = null
        /**
         * Set in onCreate; both notification methods skip posting while it is null.
         */
        @JvmField var notificationManager: NotificationManager? = null

        companion object {
                /**
                 * One ID is shared by the progress and completion notifications, so each notify
                 * call replaces whatever download notification is currently shown.
                 */
                private const val NOTIFICATION_ID = 1001
                /**
                 * Channel created in onCreate; on Android 8 and later a notification posted to a
                 * channel that does not exist is not shown.
                 */
                private const val NOTIFICATION_CHANNEL_ID = "syvinix_downloads"
                /**
                 * Each request code is distinct so onActivityResult and onRequestPermissionsResult
                 * can send a result back to the flow that asked for it.
                 */
                private const val FILE_CHOOSER_REQUEST_CODE = 1
                private const val STORAGE_PERMISSION_REQUEST_CODE_FILE_CHOOSER = 101
                private const val STORAGE_PERMISSION_REQUEST_CODE_BLOB = 102
                private const val STORAGE_PERMISSION_REQUEST_CODE_DOWNLOAD = 103
                private const val STORAGE_PERMISSION_REQUEST_CODE_FOR_ACTION = 104

                // Colors the first TextView of every row inside the given section
                @JvmStatic
                fun applySectionTitleColor(root: View, sectionId: Int, palette: ThemePalette) {
                        // Returns without doing anything when the section id is not found in root.
                        val section = root.findViewById<LinearLayout>(sectionId) ?: return
                        for (i1 in 0 until section.childCount) {
                                val row = section.getChildAt(i1)
                                if (row is LinearLayout) {
                                        for (i2 in 0 until row.childCount) {
                                                val child = row.getChildAt(i2)
                                                // Only the child at index 0 is colored, and only if
                                                // it is a TextView: a row of [TextView, Switch] gets
                                                // its label colored, while a row of [ImageView,
                                                // TextView] is left alone; children of the section
                                                // that are not LinearLayouts are skipped.
                                                if (child is TextView && i2 == 0) {
                                                        child.setTextColor(palette.textPrimary)
                                                }
                                        }
                                }
                        }
                }
        }

        // Settings bottom sheet
        var settingsBottomSheetStub: ViewStub? = null
        /**
         * Set the first time showBottomSheet inflates the stub; a ViewStub can be inflated only
         * once, since it removes itself from its parent, so this flag keeps inflation from running
         * twice and lets onResume know whether the sheet's status views exist.
         */
        var sheetInflated = false
    /**
     * Both sheet views stay null until the first inflation, and hideBottomSheet and
     * showBottomSheet return early while they are null.
     */
    var bottomSheetContainer: FrameLayout? = null
    var bottomSheetLayout: LinearLayout? = null
        /**
         * Touch target for dragging the sheet; it shares one DragTouchListener with the settings
         * title.
         */
        var dragHandle: View? = null
        /**
         * The status text and icon fields below are filled after inflation and rewritten by
         * refreshStatusViews; that method does nothing while any of the four status views is still
         * null.
         */
        var accessibilityStatusText: TextView? = null
        var accessibilityStatusIcon: ImageView? = null
        var autofillStatusText: TextView? = null
        var autofillStatusIcon: ImageView? = null
        var shakeSensitivityText: TextView? = null
        var authMethodText: TextView? = null
        var biometricSwitch: androidx.appcompat.widget.SwitchCompat? = null
        /**
         * Set to true in showBottomSheet as soon as the slide-in starts; onSensorChanged reads it
         * to decide whether a shake hides or shows the sheet.
         */
        var sheetVisible = false
        var dragOffset = 0f

        // Settings dialog
        @JvmField var statusDialog: AlertDialog? = null
        @JvmField var dialogAccessibilityText: TextView? = null
        @JvmField var dialogAccessibilityIcon: ImageView? = null
        @JvmField var dialogAutofillText: TextView? = null
        @JvmField var dialogAutofillIcon: ImageView? = null
        /**
         * Keys read here: app_theme, shake_sensitivity, is_first_launch, use_biometric_autofill
         * and autofill_auth_method.
         */
        lateinit var preferences: SharedPreferences
        /**
         * Receives the session token and user id that the page sends through
         * JsBridge.onSessionUpdate, and is cleared by JsBridge.onLogout.
         */
        lateinit var syviNixApi: SyviNixApi
        /**
         * Used in onCreate to match the status and navigation bar icon appearance to the theme.
         */
        lateinit var insetsController: WindowInsetsControllerCompat

    /**
     * Adds "_" and the current time in milliseconds before the last dot, so at time 12345
     * "report.pdf" becomes "report_12345.pdf"; a name with no dot, or whose only dot is at index 0
     * such as ".config", just gets the suffix appended, as in ".config_12345".
     */
    fun appendTimestamp(fileName: String): String {
                                val timestamp = System.currentTimeMillis()
                                val dotIndex = fileName.lastIndexOf('.')
                                return if (dotIndex > 0) {
                                        fileName.substring(0, dotIndex) + "_" + timestamp + fileName.substring(dotIndex)
                                } else {
                                        fileName + "_" + timestamp
                                }
                        }

    /**
     * Tries numbered names until one is not taken: if "a.txt" and "a_(1).txt" both exist in
     * directory, it returns "a_(2).txt"; the extension is split off with the same dot rule as
     * appendTimestamp.
     */
    fun uniqueFileName(fileName: String, directory: File): String {
                                val dotIndex = fileName.lastIndexOf('.')
                                val baseName = if (dotIndex > 0) fileName.substring(0, dotIndex) else fileName
                                val extension = if (dotIndex > 0) fileName.substring(dotIndex) else ""
                                var candidate = fileName
                                var counter = 1
                                while (File(directory, candidate).exists()) {
                                        candidate = baseName + "_(" + counter + ")" + extension
                                        counter++
                                }
                                return candidate
                        }

    /**
     * Tapping opens the file in a viewer chosen by the system, with temporary read permission on
     * the URI; with a null uri the notification has no tap action, and auto-cancel removes it when
     * tapped.
     */
    fun showDownloadCompleteNotification(fileName: String, uri: Uri?, mimeType: String) {
                                val pendingIntent = if (uri != null) {
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.setDataAndType(uri, mimeType)
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        // FLAG_IMMUTABLE sets the mutability that Android 12 and
                                        // later require for every PendingIntent.
                                        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                                } else null
                                // The view intent is built before this check, but nothing is
                                // posted when the manager is missing.
                                val manager = notificationManager ?: return
                                val b = Notification.Builder(this, NOTIFICATION_CHANNEL_ID).apply {
                                        setContentTitle("Download complete")
                                        setContentText(fileName)
                                        setSmallIcon(android.R.drawable.stat_sys_download_done)
                                        setAutoCancel(true)
                                        setShowWhen(true)
                                        setContentIntent(pendingIntent)
                                }
                                manager.notify(NOTIFICATION_ID, b.build())
                        }

    /**
     * Masking with 0xFFFFFF drops the alpha byte so the format always gives six hex digits for
     * CSS: an accent of 0xFF3366CC becomes "#3366CC".
     */
    fun getAccentColorHex(): String = "#%06X".format(ThemeColorsKt.themePalette(theme).accent and 0xFFFFFF)

    /**
     * Same masking as getAccentColorHex, using the palette's secondary text color; the offline
     * page uses it for paragraph and status text.
     */
    fun getTextColorHex(): String = "#%06X".format(ThemeColorsKt.themePalette(theme).textSecondary and 0xFFFFFF)

    /**
     * Does nothing before the sheet is inflated or while it is not visible.
     */
    fun hideBottomSheet() {
                                val cont = bottomSheetContainer ?: return
                                val sheet = bottomSheetLayout ?: return
                                if (!sheetVisible) return
                                // Fades the backdrop out over 200 ms while the sheet slides down
                                // by its own height over 300 ms, speeding up; HideAnimationEnd
                                // runs only after the slide ends, and sheetVisible is not changed
                                // in this method.
                                cont.animate().alpha(0f).setDuration(200).setInterpolator(LinearInterpolator()).start()
                                sheet.animate().translationY(sheet.height.toFloat())
                                        .setDuration(300).setInterpolator(AccelerateInterpolator(1.5f))
                                        .withEndAction(HideAnimationEnd(cont, this, 10)).start()
                        }

    /**
     * Requires both the global ACCESSIBILITY_ENABLED flag to be 1 and this app's service component
     * to appear in the colon-separated ENABLED_ACCESSIBILITY_SERVICES list; the check is a
     * substring test, so the component may sit anywhere in that list, and a null or empty list, or
     * any exception (which is logged), gives false.
     */
    fun isAccessibilityServiceEnabled(): Boolean = try { val s = "${packageName}/com.syvinix.app.accessibility.SyviNixAccessibilityService"; val r = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES); if (r.isNullOrEmpty()) false else Settings.Secure.getInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1 && s in r } catch (e: Exception) { Log.e("MainActivity", "Error checking accessibility service", e); false }

    /**
     * True only when an AutofillManager exists, autofill is supported, and the secure
     * autofill_service setting equals this app's service component exactly; a missing manager or
     * any exception gives false.
     */
    fun isAutofillServiceEnabled(): Boolean = try { val mgr = getSystemService(AutofillManager::class.java) ?: return false; mgr.isAutofillSupported && Settings.Secure.getString(contentResolver, "autofill_service") == "${packageName}/com.syvinix.app.autofill.SyviNixAutofillService" } catch (e: Exception) { Log.e("MainActivity", "Error checking autofill service", e); false }

    /**
     * Accuracy changes need no handling, because onSensorChanged uses the raw values directly.
     */
    override fun onAccuracyChanged(s: Sensor?, i: Int) {}

    /**
     * Only the file chooser result is handled here; every other request code goes to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                                if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
                                        val results: Array<Uri>? = if (resultCode == RESULT_OK) {
                                                // On RESULT_OK, a data URI in the returned intent
                                                // wins; with no data URI, the camera photo path is
                                                // used if one was prepared; if neither exists, or
                                                // the user cancelled, the page gets null, which
                                                // WebView treats as nothing selected.
                                                if (data?.data == null && cameraOutputUri != null) arrayOf(Uri.parse(cameraOutputUri!!)
                                                ) else if (data != null) {
                                                        data.data?.let { arrayOf(it) }
                                                } else null
                                        } else null
                                        filePathCallback?.onReceiveValue(results)
                                        filePathCallback = null
                                        return
                                }
                                super.onActivityResult(requestCode, resultCode, data)
                        }

    /**
     * Order matters: preferences and the theme are read before setContentView so the bars and
     * splash are colored before the first frame, the WebView is configured before any URL loads,
     * and saved state is restored only after the clients and bridge are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
                                super.onCreate(savedInstanceState)
                                preferences = getSharedPreferences("app_preferences", MODE_PRIVATE)
                                syviNixApi = SyviNixApi(this)
                                // Resolve theme before setContentView
                                theme = preferences.getString("app_theme", "dark") ?: "dark"
                                // Lets content draw behind the system bars, which are then colored
                                // by hand just below.
                                WindowCompat.setDecorFitsSystemWindows(window, false)
                                insetsController = WindowInsetsControllerCompat(window, window.decorView)
                                supportActionBar?.hide()
                                val systemBg = ThemeColorsKt.systemBarColor(theme)
                                window.statusBarColor = systemBg
                                window.navigationBarColor = systemBg
                                // With a light theme, setAppearanceLight… asks for dark bar icons
                                // so they stay readable on the light bar color; any other theme
                                // value keeps light icons.
                                val isLight = theme.equals("light", ignoreCase = true)
                                insetsController.setAppearanceLightStatusBars(isLight)
                                insetsController.setAppearanceLightNavigationBars(isLight)
                                setContentView(R.layout.activity_main2)
                                val resolvedBg = theme
                                (splashScreen ?: findViewById<View>(R.id.splashScreen)).setBackgroundColor(ThemeColorsKt.systemBarColor(resolvedBg))
                                webView = findViewById(R.id.webview)
                                splashScreen = findViewById(R.id.splashScreen)
                                shadowView = findViewById(R.id.shadowView)
                                settingsBottomSheetStub = findViewById(R.id.settingsBottomSheetStub)
                                // Precompute squared shake threshold
                                val sensitivityStr = preferences.getString("shake_sensitivity", "medium") ?: "medium"
                                // A lower threshold makes shaking easier to trigger: low needs
                                // more than 4.5 g (squared 20.25), medium 3.1 g (9.61), high 2.0 g
                                // (4.0), and any unknown value falls back to medium.
                                val threshold = when (sensitivityStr) { "low" -> 4.5f; "medium" -> 3.1f; "high" -> 2.0f; else -> 3.1f }
                                shakeThresholdSq = threshold * threshold
                                webView.isFocusable = true
                                webView.isFocusableInTouchMode = true
                                // Renders the WebView on a hardware layer instead of software
                                // drawing.
                                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                                // Makes the JsBridge methods marked @JavascriptInterface callable
                                // from page script as window.AndroidInterface, which is how the
                                // offline page's retry button reaches retryConnection.
                                webView.addJavascriptInterface(JsBridge(), "AndroidInterface")
                                webView.webChromeClient = WebChromeClientImpl(this)

                                val settings = webView.settings
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                settings.loadWithOverviewMode = true
                                settings.useWideViewPort = true
                                settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK // Prefer cached content over network
                                // Lets media start playing without a user gesture on the page.
                                settings.mediaPlaybackRequiresUserGesture = false
                                settings.setSupportZoom(false)
                                settings.builtInZoomControls = false
                                settings.displayZoomControls = false
                                settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
                                settings.safeBrowsingEnabled = true
                                settings.javaScriptCanOpenWindowsAutomatically = true
                                settings.setSupportMultipleWindows(false)
                                // These two allow the WebView to load file: and content: URLs,
                                // such as the file: path that onActivityResult returns for a
                                // camera photo.
                                settings.allowFileAccess = true
                                settings.allowContentAccess = true
                                // Keep file access from file URLs OFF (security)
                                settings.allowFileAccessFromFileURLs = false
                                settings.allowUniversalAccessFromFileURLs = false
                                // Block mixed content (HTTPS page loading HTTP resources)
                                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

                                // Enable cookies
                                val cookieManager = android.webkit.CookieManager.getInstance()
                                cookieManager.setAcceptCookie(true)
                                // On Android 5 and later, third-party cookies must be allowed per
                                // WebView as well as accepted globally.
                                cookieManager.setAcceptThirdPartyCookies(webView, true)

                                webView.webViewClient = WebViewClientImpl(this)

                                // Downloads started by the page go to DownloadListenerImpl, and
                                // scroll changes to ScrollListener; both receive this activity.
                                webView.setDownloadListener(DownloadListenerImpl(this))
                                webView.setOnScrollChangeListener(ScrollListener(this))

                                val rootView = findViewById<View>(R.id.main)
                                // A mutable boolean box handed to LayoutListener so it can keep a
                                // flag between separate global layout callbacks.
                                val keyboardOpen = Ref.BooleanRef()

                                // The listener runs on every layout pass of the root view,
                                // including those caused by the soft keyboard opening or closing.
                                rootView.viewTreeObserver.addOnGlobalLayoutListener(LayoutListener(rootView, keyboardOpen, this))

                                sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
                                // Can return null on devices without the sensor, which onResume
                                // handles.
                                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

                                notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                // Low importance posts download notifications without sound;
                                // creating a channel that already exists only updates its name and
                                // description, so this is harmless on every launch.
                                val notificationChannel = NotificationChannel(
                                        NOTIFICATION_CHANNEL_ID,
                                        "Downloads",
                                        NotificationManager.IMPORTANCE_LOW
                                ).apply {
                                        description = "File download notifications"
                                        setShowBadge(false)
                                }
                                notificationManager?.createNotificationChannel(notificationChannel)

                                // Runs InitCoroutine on the IO dispatcher under lifecycleScope, so
                                // it is cancelled when the activity is destroyed.
                                lifecycleScope.launch(Dispatchers.IO, block = InitCoroutine(this, null) as suspend CoroutineScope.() -> Unit)

                                // MainActivityRunnable is posted with mode 0 to run on the UI
                                // thread 2 seconds after onCreate; the same class is posted with
                                // mode 1 by retryConnection and with mode 2 after a chunked
                                // transfer is cancelled.
                                webView.postDelayed(MainActivityRunnable(this, 0), 2000)

                                // Restoring brings back the WebView's back/forward list from
                                // onSaveInstanceState, so no URL is loaded in that case.
                                if (savedInstanceState != null) {
                                        webView.restoreState(savedInstanceState)
                                } else {
                                        // Defaults to true, and is cleared only on the branch that
                                        // loads homeUrl during a first launch; an offline first
                                        // launch leaves it set so the next launch checks the
                                        // network again.
                                        val isFirstLaunch = preferences.getBoolean("is_first_launch", true)

                                        // Show the offline page on the first launch when there is no network
                                        if (isFirstLaunch && !isNetworkAvailable()) {
                                                // Turns the nointernet drawable into a base64 PNG
                                                // for an inline data URI, because this page has no
                                                // base URL from which to load app resources; a
                                                // drawable that is not a bitmap is drawn onto a new
                                                // bitmap at its intrinsic size, or 120x120 if the
                                                // drawable is null, and any failure is logged while
                                                // the page is still built.
                                                val noInternetBase64 = try {
                                                        val drawable = getDrawable(R.drawable.nointernet)
                                                        val bitmap = if (drawable is BitmapDrawable) {
                                                                drawable.getBitmap()
                                                        } else {
                                                                val bmp = android.graphics.Bitmap.createBitmap(drawable?.intrinsicWidth ?: 120, drawable?.intrinsicHeight ?: 120, android.graphics.Bitmap.Config.ARGB_8888
                                                                )
                                                                val canvas = android.graphics.Canvas(bmp)
                                                                drawable?.setBounds(0, 0, canvas.width, canvas.height)
                                                                drawable?.draw(canvas)
                                                                bmp
                                                        }
                                                        val outputStream = ByteArrayOutputStream()
                                                        // PNG is lossless, so the quality value of 100 has
                                                        // no effect.
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                                                        // NO_WRAP keeps the base64 text on a single line, as
                                                        // the data URI in the src attribute needs.
                                                        Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)!!
                                                } catch (e: Exception) {
                                                        Log.e("MainActivity", "Error converting drawable to base64", e)
                                                        ""
                                                }
                                                // Same alpha masking as getAccentColorHex, giving
                                                // six-digit CSS colors for the body background and
                                                // text.
                                                val bgColor = "#%06X".format(ThemeColorsKt.systemBarColor(theme) and 0xFFFFFF)
                                                val textColor = "#%06X".format(ThemeColorsKt.themePalette(theme).textPrimary and 0xFFFFFF)
                                                // Theme colors are inlined into the CSS; retry()
                                                // disables the button, shows a spinner and calls
                                                // AndroidInterface.retryConnection, and
                                                // showRetryFailed() re-enables the button and shows
                                                // an error in the accent color when it is called.
                                                val noInternetHtml = """
            <!DOCTYPE html><html><head>
            <meta charset="UTF-8">
            <meta name="viewport" content="width=device-width,initial-scale=1.0">
            <style>
                *{margin:0;padding:0;box-sizing:border-box}
                body{font-family:'Ubuntu',-apple-system,sans-serif;
                     background:${bgColor};color:${textColor};
                     display:flex;flex-direction:column;align-items:center;
                     justify-content:center;min-height:100vh;padding:20px;text-align:center}
                .container{max-width:400px;width:100%}
                .icon{width:120px;height:120px;margin:0 auto 30px;opacity:.8}
                h1{font-size:28px;font-weight:700;margin-bottom:16px}
                p{font-size:16px;line-height:1.6;color:${getTextColorHex()};margin-bottom:32px}
                .btn{background:${getAccentColorHex()};color:#fff;border:none;padding:14px 32px;
                     font-size:16px;font-weight:600;border-radius:12px;cursor:pointer;
                     min-width:140px;transition:opacity .2s;font-family:'Ubuntu',sans-serif}
                .btn:active{opacity:.8}.btn:disabled{opacity:.6;cursor:not-allowed}
                .status{margin-top:16px;font-size:14px;
                        color:${getTextColorHex()};min-height:20px}
                @keyframes spin{to{transform:rotate(360deg)}}
                .spinner{display:inline-block;width:14px;height:14px;
                         border:2px solid rgba(255,255,255,.3);border-top-color:#fff;
                         border-radius:50%;animation:spin .8s linear infinite;
                         margin-right:8px;vertical-align:middle}
            </style></head>
            <body><div class="container">
                <img class="icon" src="data:image/png;base64,$noInternetBase64" alt="No Internet">
                <h1>No Internet Connection</h1>
                <p>SyviNix requires an internet connection for the first launch. Please check your connection and try again.</p>
                <button class="btn" id="btn" onclick="retry()">Retry</button>
                <div class="status" id="status"></div>
            </div>
            <script>
                function retry() {
                    var b=document.getElementById('btn'),s=document.getElementById('status');
                    b.disabled=true;b.innerHTML='<span class="spinner"></span>Retrying...';
                    s.textContent='Checking connection...';
                    window.AndroidInterface.retryConnection();
                }
                function showRetryFailed() {
                    var b=document.getElementById('btn'),s=document.getElementById('status');
                    b.disabled=false;b.textContent='Retry';
                    s.textContent='Still no connection. Please check your network.';
                    s.style.color='${getAccentColorHex()}';
                }
            </script></body></html>
        """.trimIndent()
                                                // Loads the page from the string with no base or
                                                // history URL, so the page depends only on its
                                                // inline styles, script and image.
                                                webView.loadDataWithBaseURL(null, noInternetHtml, "text/html", "UTF-8", null)
                                        } else {
                                                // Internet available or not first launch — load normally
                                                webView.loadUrl(homeUrl)
                                                // Only the online first-launch path clears the flag;
                                                // later launches load homeUrl even when offline,
                                                // which the cache-first mode may then serve from the
                                                // cache.
                                                if (isFirstLaunch) {
                                                        preferences.edit().putBoolean("is_first_launch", false).apply()
                                                }
                                        }
                                }
                        }

    /**
     * Flushing writes in-memory cookies to storage so the session survives if the process is
     * killed while paused; unregistering stops sensor events while the activity is not visible.
     */
    override fun onPause() {
                                super.onPause()
                                android.webkit.CookieManager.getInstance().flush()
                                sensorManager.unregisterListener(this)
                        }

    /**
     * Routes each permission result by request code; for codes 101 and 103 an empty grant array
     * counts as granted, because all on an empty array is true, while codes 102 and 104 also
     * require the array to be non-empty.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                                when (requestCode) {
                                        STORAGE_PERMISSION_REQUEST_CODE_FILE_CHOOSER -> {
                                                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                                                        // Permissions granted, but user needs to try again
                                                        showToast("Access granted, try again.")
                                                } else {
                                                        showToast("Required permissions not granted.")
                                                }
                                                // Either way this chooser ends, so the page can open another
                                                filePathCallback?.onReceiveValue(null)
                                                filePathCallback = null
                                        }

                                        STORAGE_PERMISSION_REQUEST_CODE_BLOB -> {
                                                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                                                        // Pending fields are cleared before saveFile starts,
                                                        // so a second grant cannot save the same bytes
                                                        // twice; with nothing pending, the user only sees a
                                                        // confirmation toast.
                                                        pendingFileBytes?.let {
                                                                val fileName = pendingFileName ?: "download"
                                                                val mimeType = pendingFileMimeType ?: "application/octet-stream"
                                                                pendingFileBytes = null
                                                                pendingFileName = null
                                                                pendingFileMimeType = null
                                                                saveFile(fileName, it, mimeType)
                                                        } ?: run {
                                                                showToast("Storage access granted.")
                                                        }
                                                } else {
                                                        pendingFileBytes = null
                                                        pendingFileName = null
                                                        pendingFileMimeType = null
                                                        showToast("Storage permission denied. Cannot save file.")
                                                }
                                        }
                                        STORAGE_PERMISSION_REQUEST_CODE_DOWNLOAD -> {
                                                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                                                        pendingDownloadUrl?.let { url ->
                                                                val userAgent = pendingDownloadUserAgent ?: ""
                                                                val fileName = pendingDownloadFileName ?: "download"
                                                                val mimeType = pendingDownloadMimeType ?: "*/*"
                                                                startDownloadManager(url, userAgent, fileName, mimeType)
                                                        }
                                                        pendingDownloadUrl = null
                                                        pendingDownloadUserAgent = null
                                                        pendingDownloadFileName = null
                                                        pendingDownloadMimeType = null
                                                        showToast("Permission granted, downloading...")
                                                } else {
                                                        showToast("Storage permission required for downloads.")
                                                        pendingDownloadUrl = null
                                                        pendingDownloadUserAgent = null
                                                        pendingDownloadFileName = null
                                                        pendingDownloadMimeType = null
                                                }
                                        }

                                        // Reopens the chooser with the parameters saved before the
                                        // permission request; on denial the chooser ends with null
                                        // so the page is not left waiting.
                                        STORAGE_PERMISSION_REQUEST_CODE_FOR_ACTION -> {
                                                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                                                        openFileChooser(pendingFileChooserParams)
                                                        pendingFileChooserParams = null
                                                } else {
                                                        showToast("Permission required to select files.")
                                                        filePathCallback?.onReceiveValue(null)
                                                        filePathCallback = null
                                                        pendingFileChooserParams = null
                                                }
                                        }
                                }
                        }

    /**
     * SENSOR_DELAY_UI gives a rate suited to UI updates. The status views are refreshed on resume
     * because the user may be coming back from system settings, for example after
     * openAutofillSettings, with a service now enabled.
     */
    override fun onResume() {
                                super.onResume()
                                accelerometer?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
                                if (sheetInflated) refreshStatusViews()
                                // Refresh open settings dialog status
                                val dlg = statusDialog
                                if (dlg != null && dlg.isShowing) {
                                        updateStatusDialog(isAccessibilityServiceEnabled(), isAutofillServiceEnabled())
                                }
                        }

    /**
     * Saves the WebView's back/forward list into the bundle that onCreate passes to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
                                super.onSaveInstanceState(outState)
                                webView.saveState(outState)
                        }

    /**
     * Ignores null events and any sensor other than the accelerometer.
     */
    override fun onSensorChanged(event: SensorEvent?) {
                                if (event == null || event.sensor?.type != Sensor.TYPE_ACCELEROMETER) return
                                // Normalize to g (gravity units)
                                val x = event.values[0] / SensorManager.GRAVITY_EARTH
                                val y = event.values[1] / SensorManager.GRAVITY_EARTH
                                val z = event.values[2] / SensorManager.GRAVITY_EARTH
                                // Compare against squared threshold to avoid sqrt() call
                                if (x * x + y * y + z * z <= shakeThresholdSq) return
                                val now = System.currentTimeMillis()
                                // Shakes less than 1000 ms after the last accepted one are
                                // dropped: an event at 1500 ms after one at 1000 ms is ignored,
                                // one at 2000 ms is accepted.
                                if (now - lastShakeTime < shakeCooldownMs) return
                                lastShakeTime = now
                                if (sheetVisible) hideBottomSheet() else showBottomSheet()
                        }

    /**
     * On first use it inflates and wires the sheet, then on every showing it refreshes the status
     * views, applies the theme, sets the visibility of the auth method row and animates the sheet
     * in.
     */
    private fun showBottomSheet() {
                                val shakeSensitivityRowId = R.id.shakeSensitivityRow
                                val clearCacheRowId = R.id.clearCacheRow
                                val autofillRowId = R.id.autofillServiceRowSheet
                                val accessibilityRowId = R.id.accessibilityServiceRowSheet
                                // Inflate and wire up the sheet on first use
                                if (!sheetInflated) {
                                        // After inflation the stub is replaced by its layout, so
                                        // findViewById on the activity finds the sheet views from
                                        // here on.
                                        settingsBottomSheetStub?.inflate()
                                        sheetInflated = true
                                        bottomSheetContainer = findViewById(R.id.bottomSheetContainer)
                                        bottomSheetLayout = findViewById(R.id.bottomSheetLayout)
                                        dragHandle = findViewById(R.id.dragHandle)
                                        accessibilityStatusText = findViewById(R.id.accessibilityStatusText)
                                        accessibilityStatusIcon = findViewById(R.id.accessibilityStatusIcon)
                                        autofillStatusText = findViewById(R.id.autofillStatusText)
                                        autofillStatusIcon = findViewById(R.id.autofillStatusIcon)
                                        shakeSensitivityText = findViewById(R.id.shakeSensitivityText)
                                        authMethodText = findViewById(R.id.authMethodText)
                                        val switchView = findViewById<SwitchCompat>(R.id.useBiometricSwitch)
                                        biometricSwitch = switchView
                                        // Biometric autofill counts as on when the preference has
                                        // never been written.
                                        switchView?.isChecked = preferences.getBoolean("use_biometric_autofill", true)
                                        biometricSwitch?.setOnCheckedChangeListener(CheckedChangeListener(this, 1))
                                        // Each row gets a SettingsRowClickListener with its own
                                        // action number, wrapped in a ClickListenerWrapper; a row
                                        // id missing from the layout is skipped by the safe call.
                                        val rowActions = mapOf(
                                                accessibilityRowId to SettingsRowClickListener(this, 1),
                                                autofillRowId to SettingsRowClickListener(this, 2),
                                                clearCacheRowId to SettingsRowClickListener(this, 3),
                                                shakeSensitivityRowId to SettingsRowClickListener(this, 4)
                                        )
                                        for ((rowId, action) in rowActions) {
                                                findViewById<LinearLayout>(rowId)?.setOnClickListener(ClickListenerWrapper(action, 3))
                                        }
                                        findViewById<LinearLayout>(R.id.useBiometricRow)?.setOnClickListener(SheetClickListener(this, 0))
                                        findViewById<LinearLayout>(R.id.authMethodRow)?.setOnClickListener(SheetClickListener(this, 1))
                                        bottomSheetContainer?.setOnClickListener(SheetClickListener(this, 2))
                                        bottomSheetLayout?.setOnClickListener(SheetCloseListener(2))
                                        val layout = bottomSheetLayout
                                        val handle = dragHandle
                                        if (layout != null && handle != null) {
                                                // One listener instance is shared by the handle and
                                                // the settings title, so the sheet can be dragged by
                                                // either.
                                                val dragListener = DragTouchListener(this, layout, 1)
                                                handle.setOnTouchListener(dragListener)
                                                layout.findViewById<TextView>(R.id.settingsTitle)?.setOnTouchListener(dragListener)
                                        }
                                }
                                // Returns early if inflation produced no container or sheet, or if
                                // the sheet is already showing, so a repeated call does not
                                // restart the animation.
                                val cont = bottomSheetContainer ?: return
                                val sheet = bottomSheetLayout ?: return
                                if (sheetVisible) return
                                refreshStatusViews()

                                // Apply theme colors to the sheet
                                val palette = ThemeColorsKt.themePalette(theme)
                                val primaryText = palette.textPrimary
                                // Eight radii, in pairs for top-left, top-right, bottom-right and
                                // bottom-left: 32 px rounds only the two top corners.
                                val radii = floatArrayOf(32f, 32f, 32f, 32f, 0f, 0f, 0f, 0f)
                                val fill = GradientDrawable()
                                fill.setColor(palette.background)
                                fill.setCornerRadii(radii)
                                val border = GradientDrawable()
                                border.setColor(0)
                                border.setStroke(5, palette.border)
                                border.setCornerRadii(radii)
                                // The border layer is inset by -5 px on the left, right and
                                // bottom, which pushes those sides of the 5 px stroke outside the
                                // sheet's bounds, so only the top edge and the rounded top corners
                                // show; its fill color 0 is transparent, so the fill layer below
                                // shows through.
                                sheet.background = LayerDrawable(arrayOf<Drawable>(fill, InsetDrawable(border, -5, 0, -5, -5)))
                                // The child at index 2 is taken to be the card and is given a
                                // rounded surface background only if it is a LinearLayout.
                                val card = sheet.getChildAt(2)
                                if (card is LinearLayout) {
                                        val cardBackground = GradientDrawable()
                                        cardBackground.setColor(palette.surface)
                                        cardBackground.setCornerRadius(16f)
                                        card.background = cardBackground
                                }
                                findViewById<TextView>(R.id.settingsTitle)?.setTextColor(primaryText)
                                // Goes two levels down: in each listed row, every LinearLayout
                                // column colors its child at index 0 with the primary text color
                                // and any other TextView with the secondary color, e.g. title over
                                // subtitle; rows missing from the layout are skipped.
                                val themedRows = listOf(accessibilityRowId, autofillRowId, R.id.useBiometricRow, R.id.authMethodRow, shakeSensitivityRowId, clearCacheRowId)
                                for (rowId in themedRows) {
                                        val secondaryText = palette.textSecondary
                                        val row = findViewById<LinearLayout>(rowId) ?: continue
                                        for (i in 0 until row.childCount) {
                                                val column = row.getChildAt(i)
                                                if (column is LinearLayout) {
                                                        for (i1 in 0 until column.childCount) {
                                                                val label = column.getChildAt(i1)
                                                                if (label is TextView) {
                                                                        label.setTextColor(if (i1 == 0) primaryText else secondaryText)
                                                                }
                                                        }
                                                }
                                        }
                                }

                                // Auth method row is only shown while biometric autofill is on
                                val biometricEnabled = preferences.getBoolean("use_biometric_autofill", true)
                                val authMethodRow = findViewById<LinearLayout>(R.id.authMethodRow)
                                val dividerAfterBiometric = findViewById<View>(R.id.dividerAfterBiometric)
                                val dividerAfterAuthMethod = findViewById<View>(R.id.dividerAfterAuthMethod)
                                if (biometricEnabled) {
                                        authMethodRow?.visibility = View.VISIBLE
                                        dividerAfterBiometric?.visibility = View.GONE
                                        dividerAfterAuthMethod?.visibility = View.VISIBLE
                                } else {
                                        authMethodRow?.visibility = View.GONE
                                        dividerAfterBiometric?.visibility = View.VISIBLE
                                        dividerAfterAuthMethod?.visibility = View.GONE
                                }

                                // The container is made visible at alpha 0 before measuring; the
                                // sheet is measured at the container's exact width and with
                                // unlimited height because on its first showing it may not have
                                // been laid out yet, and the measured height is used to start it
                                // just below the visible area.
                                cont.visibility = View.VISIBLE
                                cont.alpha = 0f
                                sheet.measure(
                                        View.MeasureSpec.makeMeasureSpec(cont.width, View.MeasureSpec.EXACTLY),
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                                )
                                sheet.translationY = sheet.measuredHeight.toFloat()
                                // Set before the animation starts, so a shake during the 350 ms
                                // slide-in counts as visible and hides the sheet.
                                sheetVisible = true
                                cont.animate().alpha(1f).setDuration(250).setInterpolator(LinearInterpolator()).start()
                                sheet.animate().translationY(0f).setDuration(350).setInterpolator(DecelerateInterpolator(1.5f)).start()
                        }

    /**
     * Looks only at the transports of the active network: Wi-Fi, cellular or Ethernet give true,
     * while no active network, missing capabilities or any other transport give false; whether the
     * network really reaches the internet is not checked.
     */
    fun isNetworkAvailable(): Boolean {
                                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        }

    fun openAutofillSettings() {
                                // Opens the system screen for choosing an autofill service, with
                                // this package as the proposed one; if no activity can handle it,
                                // or anything else fails, a toast is shown instead.
                                try { val i = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE); i.data = Uri.parse("package:${packageName}"); startActivity(i) } catch (_: Exception) { showToast("Could not open autofill settings") }
                        }

    fun requestStoragePermissions(requestCode: Int) {
                                // Requests access only below Android 10; on Android 10 and later
                                // nothing is requested and onRequestPermissionsResult is never
                                // called, so callers must not wait for a result there.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ActivityCompat.requestPermissions( this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
                        }

    fun saveFile(fileName: String, fileData: ByteArray, mimeType: String) {
                                // Shows an indeterminate progress notification right away, then
                                // writes the bytes on the IO dispatcher in SaveFileCoroutine,
                                // which is cancelled if the activity is destroyed.
                                showDownloadProgressNotification(-1, fileName)
                                lifecycleScope.launch(Dispatchers.IO, block = SaveFileCoroutine(this, fileData, fileName, mimeType, null))
                        }

    /**
     * Ongoing and alert-once, so repeated progress updates replace each other under one ID without
     * sound: a progress of 40 shows 40 out of 100, and -1 shows an indeterminate bar.
     */
    fun showDownloadProgressNotification(progress: Int, fileName: String) {
                                val b = Notification.Builder(this, NOTIFICATION_CHANNEL_ID).apply {
                                        setContentTitle("Downloading")
                                        setContentText(fileName)
                                        setSmallIcon(android.R.drawable.stat_sys_download)
                                        setAutoCancel(false)
                                        setOngoing(true)
                                        setOnlyAlertOnce(true)
                                        setShowWhen(true)
                                        // On Android 8 and later the channel's low importance
                                        // applies; this priority only affects older versions.
                                        setPriority(Notification.PRIORITY_LOW)
                                        // A negative progress shows an indeterminate bar
                                        if (progress >= 0) setProgress(100, progress, false) else setProgress(0, 0, true)
                                }
                                (notificationManager)?.notify(NOTIFICATION_ID, b.build())
                        }

    /**
     * Wraps a GET_CONTENT picker in a system chooser, adding a camera capture option when the
     * device has a camera, capture is requested or any accept type mentions images, and the CAMERA
     * permission is already granted; the result comes back to onActivityResult with
     * FILE_CHOOSER_REQUEST_CODE.
     */
    fun openFileChooser(params: WebChromeClient.FileChooserParams?) {
                                val acceptTypes = params?.acceptTypes ?: arrayOf("*/*")
                                val isImageOnly = acceptTypes.any { it.contains("image") }
                                val captureEnabled = params?.isCaptureEnabled ?: false
                                val hasCamera = packageManager.hasSystemFeature("android.hardware.camera.any")
                                var cameraIntent: Intent? = null
                                if (hasCamera && (captureEnabled || isImageOnly) && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                                        val photoFile: File? = try {
                                                // Creates a uniquely named file like
                                                // JPEG_<yyyyMMdd_HHmmss>_<random>.jpg in the app
                                                // cache; if creation fails, the camera option is
                                                // left out and only the picker is offered.
                                                File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", cacheDir)
                                        } catch (e: Exception) {
                                                null
                                        }
                                        if (photoFile != null) {
                                                // The camera writes through a content URI from
                                                // FileProvider, while the page later receives the
                                                // plain file: path; getUriForFile throws
                                                // IllegalArgumentException unless a provider with
                                                // this authority declares a path covering cacheDir.
                                                cameraOutputUri = "file:" + photoFile.absolutePath
                                                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "${packageName}.fileprovider", photoFile))
                                                cameraIntent = captureIntent
                                        }
                                }
                                val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                                        addCategory(Intent.CATEGORY_OPENABLE)
                                        type = if (acceptTypes.isNotEmpty() && acceptTypes[0].isNotEmpty()) { acceptTypes[0] } else { "*/*" }
                                }
                                val initialIntents: Array<Parcelable> = if (cameraIntent != null) arrayOf(cameraIntent) else arrayOf()
                                // These string literals are the values of Intent.ACTION_CHOOSER,
                                // EXTRA_INTENT, EXTRA_TITLE and EXTRA_INITIAL_INTENTS; the camera
                                // intent, when present, shows up next to the apps that can handle
                                // the picker.
                                val ck = Intent("android.intent.action.CHOOSER").apply {
                                    putExtra("android.intent.extra.INTENT", contentIntent)
                                    putExtra("android.intent.extra.TITLE", "Select file")
                                    putExtra("android.intent.extra.INITIAL_INTENTS", initialIntents)
                                }
                                startActivityForResult(ck, FILE_CHOOSER_REQUEST_CODE)
                        }

    fun showToast(message: String) {
                                // Builds a toast from the custom_toast layout; it touches views,
                                // so it must run on the UI thread, which is why JsBridge posts its
                                // messages through runOnUiThread.
                                val layout = layoutInflater.inflate(R.layout.custom_toast, null)
                                layout.findViewById<TextView>(R.id.toast_text).text = message
                                val toast = Toast(this).apply { duration = Toast.LENGTH_SHORT; view = layout }
                                toast.show()
                        }

    fun startDownloadManager(url: String, userAgent: String, fileName: String, mimeType: String) {
                                try {
                                // The system performs the download into the public Downloads
                                // folder under fileName, sending the page's User-Agent and showing
                                // its own notification while it runs and after it finishes.
                                val request = DownloadManager.Request(Uri.parse(url)).apply {
                                        setMimeType(mimeType)
                                            addRequestHeader("User-Agent", userAgent)
                                    setTitle(fileName)
                                    setDescription("Downloading file...")
                                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                                }
                                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                downloadManager.enqueue(request)
                                showToast("Download started: $fileName")
                            } catch (e: Exception) {
                                // Any failure, such as a URL that DownloadManager rejects because
                                // it is not HTTP or HTTPS, is reported in a toast instead of
                                // propagating.
                                showToast("Download failed: ${e.message}")
                            }
                        }

    /**
     * Uses the palette's success and error colors for the two status rows; once both services are
     * enabled it dismisses the dialog and clears the field, so onResume stops refreshing it.
     */
    fun updateStatusDialog(acc: Boolean, af: Boolean) {
                                val t = ThemeColorsKt.themePalette(theme)
                                val red = t.error
                                val green = t.success
                                if (acc) { dialogAccessibilityText?.text = "Enabled"; dialogAccessibilityText?.setTextColor(green); dialogAccessibilityIcon?.setImageResource(R.drawable.ic_check_green) }
                                else { dialogAccessibilityText?.text = "Not enabled"; dialogAccessibilityText?.setTextColor(red); dialogAccessibilityIcon?.setImageResource(R.drawable.ic_arrow_right) }
                                dialogAccessibilityIcon?.visibility = View.VISIBLE
                                if (af) { dialogAutofillText?.text = "Enabled"; dialogAutofillText?.setTextColor(green); dialogAutofillIcon?.setImageResource(R.drawable.ic_check_green) }
                                else { dialogAutofillText?.text = "Not enabled"; dialogAutofillText?.setTextColor(red); dialogAutofillIcon?.setImageResource(R.drawable.ic_arrow_right) }
                                dialogAutofillIcon?.visibility = View.VISIBLE
                                if (acc && af) { statusDialog?.dismiss(); statusDialog = null }
                        }

    fun refreshStatusViews() {
                                // Returns before changing anything until the sheet has been
                                // inflated and all four status views exist.
                                val accText = accessibilityStatusText ?: return
                                val accIcon = accessibilityStatusIcon ?: return
                                val afText = autofillStatusText ?: return
                                val afIcon = autofillStatusIcon ?: return
                                // Unlike updateStatusDialog, these colors are fixed and do not
                                // follow the theme palette.
                                val grn = Color.parseColor("#4CAF50"); val red = getColor(android.R.color.holo_red_light)
                                val accEnabled = isAccessibilityServiceEnabled()
                                accText.text = if (accEnabled) "Enabled" else "Not enabled"
                                accText.setTextColor(if (accEnabled) grn else red)
                                accIcon.setImageResource(if (accEnabled) R.drawable.ic_check_green else R.drawable.ic_arrow_right)
                                accIcon.visibility = View.VISIBLE
                                val afEnabled = isAutofillServiceEnabled()
                                afText.text = if (afEnabled) "Enabled" else "Not enabled"
                                afText.setTextColor(if (afEnabled) grn else red)
                                afIcon.setImageResource(if (afEnabled) R.drawable.ic_check_green else R.drawable.ic_arrow_right)
                                afIcon.visibility = View.VISIBLE
                                val biometricEnabled = preferences.getBoolean("use_biometric_autofill", true)
                                // Setting isChecked from code still calls the
                                // CheckedChangeListener when the value actually changes.
                                biometricSwitch?.isChecked = biometricEnabled
                                // With biometric autofill off, the auth method row is disabled and
                                // drawn at half opacity, in addition to the visibility rule in
                                // showBottomSheet.
                                findViewById<LinearLayout>(R.id.authMethodRow)?.apply { isEnabled = biometricEnabled; alpha = if (biometricEnabled) 1.0f else 0.5f }
                                val inv = preferences.getString("shake_sensitivity", "medium") ?: "medium"
                                // Only the first letter is capitalized, so "medium" is shown as
                                // "Medium".
                                shakeSensitivityText?.text = inv.replaceFirstChar { it.uppercase() }
                var authMethod = preferences.getString("autofill_auth_method", "biometric") ?: "biometric"
                // Only the exact value "biometric" shows "Biometric/Device Lock"; any other stored
                // value shows "App PIN".
                authMethodText?.text = if (authMethod == "biometric") "Biometric/Device Lock" else "App PIN"
                        }

    inner class JsBridge {
                        /**
                         * The open stream of the current transfer, or null when none is open.
                         */
                        var chunkOutputStream: OutputStream? = null
                        /**
                         * On Android 10 and later this is the pending MediaStore row, on older
                         * versions a FileProvider URI for the file being written.
                         */
                        var chunkPendingUri: Uri? = null
                        var chunkFileName: String? = null
                        var chunkMimeType: String? = null

                        // --- File I/O via JavaScriptInterface ---

                        @JavascriptInterface
        fun hasStoragePermission(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                                        ContextCompat.checkSelfPermission(this@MainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        ) == PackageManager.PERMISSION_GRANTED

                        @JavascriptInterface
        fun requestStoragePermission() {
                                // Only posts ChunkedUiRunnable with mode 1 to the UI thread and
                                // returns at once, without reporting the outcome back to the page.
                                runOnUiThread(ChunkedUiRunnable(this, this@MainActivity, 1))
                                }

                        // --- Chunked file transfer for large downloads (base64-encoded chunks) ---

                        @JavascriptInterface
        fun startChunkedTransfer(fileName: String, mimeType: String, totalSize: Long): Boolean {
                                return try {
                                        // A transfer that is still open is cancelled first, which
                                        // deletes its partial file.
                                        if (chunkOutputStream != null) cancelChunkedTransfer()
                                        chunkFileName = fileName
                                        chunkMimeType = mimeType
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                // Use MediaStore (Android 10+)
                                                val contentValues = ContentValues().apply {
                                                        put(MediaStore.MediaColumns.DISPLAY_NAME, appendTimestamp(fileName))
                                                        put(
                                                                MediaStore.MediaColumns.MIME_TYPE,
                                                                mimeType.ifEmpty { "application/octet-stream" }
                                                        )
                                                        // IS_PENDING = 1 keeps the new Downloads entry
                                                        // hidden from other apps until finishChunkedTransfer
                                                        // sets it back to 0; the display name gets a
                                                        // timestamp through appendTimestamp.
                                                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                                                }
                                                chunkPendingUri =
                                                        contentResolver.insert(
                                                                MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues
                                                        )
                                                // If the insert returns null, no stream is opened
                                                // and the method returns false.
                                                chunkOutputStream =
                                                        chunkPendingUri?.let { contentResolver.openOutputStream(it) }
                                        } else {
                                                // Write directly to Downloads folder (Android 9 and below)
                                                val downloadsDir: File =
                                                        Environment.getExternalStoragePublicDirectory(
                                                                Environment.DIRECTORY_DOWNLOADS
                                                        )
                                                if (!downloadsDir.exists()) downloadsDir.mkdirs()
                                                val uniqueFileName = uniqueFileName(fileName, downloadsDir)
                                                val file = File(downloadsDir, uniqueFileName)
                                                // Appending the separator means a name that resolves
                                                // outside the folder, such as "../x", or into a
                                                // sibling folder whose name only starts with
                                                // "Download", fails the check; the exception is then
                                                // reported by the error toast and the method returns
                                                // false.
                                                if (!file.canonicalPath.startsWith(downloadsDir.canonicalPath + File.separator)) {
                                                        throw IllegalArgumentException("Invalid file name")
                                                }
                                                chunkOutputStream = FileOutputStream(file)
                                                chunkPendingUri =
                                                        FileProvider.getUriForFile(
                                                                this@MainActivity,
                                                                this@MainActivity.packageName + ".fileprovider",
                                                                file
                                                        )
                                        }
                                        runOnUiThread(ToastRunnable(this@MainActivity, fileName, 0))
                                        // True only if an output stream was actually opened.
                                        chunkOutputStream != null
                                    } catch (e: Exception) {
                                            runOnUiThread(ErrorToastRunnable(this@MainActivity, e, 1))
                                            false
                                    }
                            }

                        @JavascriptInterface
        fun writeChunk(base64Chunk: String, progress: Int): Boolean {
                                return try {
                                        // Each chunk is decoded and appended in call order; with
                                        // no transfer open the data is dropped and true is still
                                        // returned, while invalid base64 throws
                                        // IllegalArgumentException, which is reported and returns
                                        // false.
                                        chunkOutputStream?.write(Base64.decode(base64Chunk, Base64.DEFAULT))
                                        // The progress value from the page goes with the posted
                                        // ChunkWriteRunnable.
                                        runOnUiThread(ChunkWriteRunnable(this, this@MainActivity, progress))
                                        true
                                    } catch (e: Exception) {
                                            runOnUiThread(ErrorToastRunnable(this@MainActivity, e, 2))
                                            false
                                    }
                            }

                        @JavascriptInterface
        fun finishChunkedTransfer(): Boolean {
                                return try {
                                        // Flushes and closes the stream; on Android 10 and later
                                        // clearing IS_PENDING then makes the finished file visible
                                        // to other apps.
                                        chunkOutputStream?.flush()
                                        chunkOutputStream?.close()
                                        chunkOutputStream = null
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                chunkPendingUri?.let {
                                                        val values =
                                                                ContentValues().apply {
                                                                        put(MediaStore.MediaColumns.IS_PENDING, 0)
                                                                    }
                                                        contentResolver.update(it, values, null, null)
                                                }
                                        }
                                        // Completion work is posted to the UI thread, after which
                                        // the transfer state is reset for the next transfer.
                                        runOnUiThread(ChunkedUiRunnable(this, this@MainActivity, 0))
                                        chunkPendingUri = null
                                        chunkFileName = null
                                        chunkMimeType = null
                                        true
                                    } catch (e: Exception) {
                                            runOnUiThread(ErrorToastRunnable(this@MainActivity, e, 0))
                                            false
                                    }
                            }

                        @JavascriptInterface
        fun cancelChunkedTransfer() {
                                try {
                                        // Errors while closing or deleting are swallowed, and the
                                        // finally block clears the URI, name and MIME type whether
                                        // or not they occurred.
                                        chunkOutputStream?.close()
                                        chunkOutputStream = null
                                        // A MediaStore entry, or on Android 9 and lower the FileProvider file
                                        chunkPendingUri?.let { contentResolver.delete(it, null, null) }
                                        runOnUiThread(MainActivityRunnable(this@MainActivity, 2))
                                    } catch (e: Exception) {
                                        // ignore
                                    } finally {
                                        chunkPendingUri = null
                                        chunkFileName = null
                                        chunkMimeType = null
                                    }
                            }

                        @JavascriptInterface
        fun onBlobData(base64Data: String, fileName: String, mimeType: String) {
                                // Receives a whole file as one base64 string and leaves decoding
                                // and saving to BlobDataCoroutine on the IO dispatcher under
                                // lifecycleScope.
                                lifecycleScope.launch(Dispatchers.IO, block = BlobDataCoroutine(base64Data, this@MainActivity, fileName, mimeType, null) as suspend CoroutineScope.() -> Unit)
                            }

                        @JavascriptInterface
        fun onSessionUpdate(accessToken: String, userId: String) {
                                // A token or user id that is empty is ignored; only a complete
                                // pair is passed to the API client.
                                if (accessToken.isNotEmpty() && userId.isNotEmpty()) {
                                    syviNixApi.setAuthToken(accessToken, userId)
                                }
                            }

                        @JavascriptInterface
        fun onLogout() {
                                // Clears the API client's stored auth when the page reports a
                                // logout.
                                syviNixApi.clearAuth()
                            }

                        @JavascriptInterface
        fun onBlobError(error: String) = runOnUiThread(ToastRunnable(this@MainActivity, error, 1))

                        @JavascriptInterface
        fun onThemeChanged(newTheme: String) = runOnUiThread(ToastRunnable(this@MainActivity, newTheme, 2))

                        @JavascriptInterface
        fun retryConnection() = runOnUiThread(MainActivityRunnable(this@MainActivity, 1))
            }
}
