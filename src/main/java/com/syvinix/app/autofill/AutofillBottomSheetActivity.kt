/*
 * Runs the autofill unlock step as a translucent bottom sheet. It reads the target app or web
 * domain and the field AutofillIds from the launching intent, unlocks with a biometric prompt or a
 * five-digit PIN, and then either fills a credential passed in the intent or lists matching
 * passwords and TOTP codes for the user to pick. A successful pick returns a FillResponse with one
 * dataset under AutofillManager.EXTRA_AUTHENTICATION_RESULT; other exits set or leave
 * RESULT_CANCELED. One coroutine scope on Dispatchers.Main runs the PIN check, credential loading
 * and a one-second TOTP countdown, and onDestroy cancels it. The inner adapter lists TOTP entries
 * before passwords and keeps the bound TOTP rows so the countdown can update them in place.
 */
package com.syvinix.app.autofill

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.service.autofill.Dataset
import android.service.autofill.FillResponse
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RemoteViews
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvinix.app.R
import com.syvinix.app.api.SyviNixApi
import com.syvinix.app.api.PasswordEntry
import com.syvinix.app.api.TotpEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Transparent activity that displays PIN entry or credentials selection
 * inside a native-looking bottom sheet when user taps autofill.
 */
class AutofillBottomSheetActivity : AppCompatActivity() {
    
    private lateinit var api: SyviNixApi
    private lateinit var preferences: SharedPreferences
    /**
     * Main-thread scope shared by the biometric delay, the PIN check, credential loading and the
     * TOTP ticker. SupervisorJob keeps one failed child from cancelling the others, and onDestroy
     * cancels the whole scope so its coroutines stop with the activity.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    /**
     * Theme key read from preferences in onCreate. Every getTheme* lookup lowercases it and falls
     * back to the default dark palette for any value it does not list.
     */
    private var currentTheme: String = "dark"

    // Biometric auth
    private var biometricHelper: BiometricAuthHelper? = null
    /**
     * Set in onCreate and read again in showAuthOptions. Only the exact string "biometric" can
     * select the biometric path; any other stored value leads to the PIN pad.
     */
    private var authMethod: String = "biometric"  // "pin" or "biometric"
    /**
     * SharedPreferences key for authMethod inside the "app_preferences" file.
     */
    private val AUTH_METHOD_KEY = "autofill_auth_method"
    
    // UI Elements
    private lateinit var rootContainer: FrameLayout
    private lateinit var bottomSheet: LinearLayout
    private lateinit var titleText: TextView
    private lateinit var subtitleText: TextView
    private lateinit var pinEntryContainer: LinearLayout
    private lateinit var pinDotsContainer: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var credentialsContainer: LinearLayout
    private lateinit var credentialsList: RecyclerView
    private lateinit var noCredentialsText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var loginRequiredContainer: LinearLayout
    private lateinit var openAppButton: Button
    /**
     * Five dot views in layout order. Their count matches the five-digit limit in onNumberPressed,
     * and updatePinDots fills them by index.
     */
    private lateinit var pinDots: List<View>
    
    // Animation for drag to dismiss
    private var initialTouchY = 0f
    /**
     * Drag state for the sheet's touch listener. initialTouchY is the raw screen Y at ACTION_DOWN,
     * and isDragging becomes true only after the finger has moved more than 10 px downward.
     */
    private var isDragging = false
    
    // State
    private val currentPin = StringBuilder()
    /**
     * Defaults to PIN and is replaced by the intent value in parseIntentExtras. onCreate switches
     * views only for AUTH_TYPE_LOGIN or AUTH_TYPE_PIN.
     */
    private var authType = AUTH_TYPE_PIN
    /**
     * Package of the app being filled. It is empty when the extra is absent, and
     * getDomainFromPackage then returns an empty domain.
     */
    private var targetPackageName: String = ""
    /**
     * Web domain from the intent. When it is non-null it takes priority over the package-derived
     * domain, both for the subtitle and for the credential search.
     */
    private var webDomain: String? = null
    
    // Autofill field IDs
    private var usernameId: AutofillId? = null
    /**
     * Each id stays null when its extra is missing, and a null id leaves that field out of any
     * dataset. A null otpId also skips the TOTP search in loadCredentials.
     */
    private var emailId: AutofillId? = null
    private var phoneId: AutofillId? = null
    private var passwordId: AutofillId? = null
    private var otpId: AutofillId? = null
    
    // Immediate fill mode
    private var fillImmediately: Boolean = false
    /**
     * Credential chosen before this activity was launched. It is used only when fillImmediately is
     * true, and a non-null password takes priority over the TOTP secret in
     * fillImmediatelyAndFinish.
     */
    private var selectedUsername: String? = null
    private var selectedPassword: String? = null
    private var selectedTotpSecret: String? = null
    private var selectedTotpIssuer: String? = null
    
    // TOTP adapter for live updates
    private var credentialsAdapter: CredentialsAdapter? = null
    /**
     * Handle of the one-second countdown loop. startTotpUpdates cancels any earlier job before
     * storing a new one, so at most one loop runs.
     */
    private var totpUpdateJob: kotlinx.coroutines.Job? = null
    
    /**
     * Intent extra keys shared with whatever launches this activity. The AutofillIds are read as
     * Parcelable extras, EXTRA_FILL_IMMEDIATELY as a boolean, and the rest as strings.
     */
    companion object {
        const val EXTRA_AUTH_TYPE = "auth_type"
        const val EXTRA_PACKAGE_NAME = "package_name"
        const val EXTRA_WEB_DOMAIN = "web_domain"
        const val EXTRA_USERNAME_ID = "username_id"
        const val EXTRA_EMAIL_ID = "email_id"
        const val EXTRA_PHONE_ID = "phone_id"
        const val EXTRA_PASSWORD_ID = "password_id"
        const val EXTRA_OTP_ID = "otp_id"
        // Immediate fill extras
        const val EXTRA_FILL_IMMEDIATELY = "fill_immediately"
        const val EXTRA_SELECTED_USERNAME = "selected_username"
        const val EXTRA_SELECTED_PASSWORD = "selected_password"
        const val EXTRA_SELECTED_TOTP_SECRET = "selected_totp_secret"
        const val EXTRA_SELECTED_TOTP_ISSUER = "selected_totp_issuer"
        
        /**
         * Values of EXTRA_AUTH_TYPE; a missing extra is treated as AUTH_TYPE_PIN.
         */
        const val AUTH_TYPE_PIN = "pin"
        const val AUTH_TYPE_LOGIN = "login"
        
        // Animation durations
        private const val ANIMATION_DURATION_IN = 280L
        /**
         * Slide-in and slide-out times in milliseconds. OVERLAY_FADE_DURATION also times the
         * snap-back after a short drag.
         */
        private const val ANIMATION_DURATION_OUT = 220L
        private const val OVERLAY_FADE_DURATION = 200L

        /** Item click in the credentials list: fills the picked password or TOTP. */
        @JvmStatic
        fun onCredentialClicked(activity: AutofillBottomSheetActivity, item: CredentialItem): Any = when (item) {
            is CredentialItem.Password -> activity.selectPassword(item.entry)
            is CredentialItem.Totp -> activity.selectTotp(item.entry)
        }
    }
    
    /**
     * Builds the sheet and picks the first screen. The sheet starts hidden and is animated in once
     * its height is known. Any exception during setup finishes the activity without setting a
     * result, so the caller sees the default RESULT_CANCELED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The opening transition is cleared (0, 0 means no enter or exit animation), so only the
        // sheet's own slide-in is seen. API 34 and later use the per-type override; older versions
        // use the deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
        super.onCreate(savedInstanceState)

        // Handle back press to dismiss
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            // Back presses go through the same slide-out as an overlay tap. RESULT_CANCELED is
            // therefore set only when that animation ends.
            override fun handleOnBackPressed() {
                dismissWithAnimation()
            }
        })
        
        // Block screenshots and enable hardware acceleration
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        
        // Set transparent background
        window.setBackgroundDrawableResource(android.R.color.transparent)
        
        // Lay out edge-to-edge behind the system bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // With decor fitting turned off, the content is laid out behind the status and
            // navigation bars, so the dimmed overlay can extend under them.
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        
        // Set content view first
        try {
            setContentView(R.layout.activity_autofill_bottom_sheet)
            api = SyviNixApi(this)
            preferences = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

            // Read theme and auth method from preferences before building the UI
            currentTheme = preferences.getString("app_theme", "dark") ?: "dark"
            authMethod = preferences.getString(AUTH_METHOD_KEY, "biometric") ?: "biometric"
            // Created once here. showAuthOptions asks it whether biometrics are available and runs
            // its prompt with a success callback and a failure callback.
            biometricHelper = BiometricAuthHelper(this)
            
            // Get extras
            parseIntentExtras()
            
            // Setup views
            initViews()
            
            // Keep everything hidden until the sheet is laid out, then animate it in
            rootContainer.alpha = 0f
            bottomSheet.visibility = View.INVISIBLE
            
            // Apply theme colors
            applyTheme()
            
            // Listeners are attached after initViews. setupNumpad looks up the digit buttons by id
            // without a null check, so a missing button throws inside this try block and ends in
            // finish().
            setupNumpad()
            setupClickListeners()
            
            // Animate bottom sheet sliding up after layout
            bottomSheet.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself on the first callback, so the slide-in runs once
                    // and not on later layout passes such as the credentials list appearing.
                    bottomSheet.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Set off-screen translationY only when size is known, then show sheet and animate in
                    bottomSheet.translationY = bottomSheet.height.toFloat()
                    bottomSheet.visibility = View.VISIBLE
                    animateBottomSheetIn()
                }
            })
            
            // Only these two values switch views. Any other auth type leaves the inflated layout
            // as it is and starts no prompt.
            when (authType) {
                AUTH_TYPE_LOGIN -> showLoginRequired()
                AUTH_TYPE_PIN -> showAuthOptions()
            }
        } catch (e: Exception) {
            finish()
        }
    }
    
    /**
     * The countdown job is cancelled first, and the whole scope after the framework teardown, so
     * coroutines still pending on the scope are cancelled with the activity.
     */
    override fun onDestroy() {
        stopTotpUpdates()
        super.onDestroy()
        scope.cancel()
    }
    
    /**
     * Reads every extra in turn. If a read throws, the catch stops there: fields after the failing
     * read keep their defaults, while earlier ones keep the values already read.
     */
    private fun parseIntentExtras() {
        try {
            authType = intent.getStringExtra(EXTRA_AUTH_TYPE) ?: AUTH_TYPE_PIN
            targetPackageName = intent.getStringExtra(EXTRA_PACKAGE_NAME) ?: ""
            webDomain = intent.getStringExtra(EXTRA_WEB_DOMAIN)
            
            // Parse immediate fill extras
            fillImmediately = intent.getBooleanExtra(EXTRA_FILL_IMMEDIATELY, false)
            selectedUsername = intent.getStringExtra(EXTRA_SELECTED_USERNAME)
            selectedPassword = intent.getStringExtra(EXTRA_SELECTED_PASSWORD)
            selectedTotpSecret = intent.getStringExtra(EXTRA_SELECTED_TOTP_SECRET)
            selectedTotpIssuer = intent.getStringExtra(EXTRA_SELECTED_TOTP_ISSUER)
            
            // Get AutofillId objects using modern API for API 33+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 added the typed getParcelableExtra, which checks the class; older
                // versions use the deprecated untyped call. In both cases a missing key yields
                // null.
                usernameId = intent.getParcelableExtra(EXTRA_USERNAME_ID, AutofillId::class.java)
                emailId = intent.getParcelableExtra(EXTRA_EMAIL_ID, AutofillId::class.java)
                phoneId = intent.getParcelableExtra(EXTRA_PHONE_ID, AutofillId::class.java)
                passwordId = intent.getParcelableExtra(EXTRA_PASSWORD_ID, AutofillId::class.java)
                otpId = intent.getParcelableExtra(EXTRA_OTP_ID, AutofillId::class.java)
            } else {
                @Suppress("DEPRECATION")
                usernameId = intent.getParcelableExtra(EXTRA_USERNAME_ID)
                @Suppress("DEPRECATION")
                emailId = intent.getParcelableExtra(EXTRA_EMAIL_ID)
                @Suppress("DEPRECATION")
                phoneId = intent.getParcelableExtra(EXTRA_PHONE_ID)
                @Suppress("DEPRECATION")
                passwordId = intent.getParcelableExtra(EXTRA_PASSWORD_ID)
                @Suppress("DEPRECATION")
                otpId = intent.getParcelableExtra(EXTRA_OTP_ID)
            }
        } catch (e: Exception) {
            // Ignore - defaults will be used
        }
    }
    
    /**
     * Binds every view by id. These lateinit fields are used by all later methods, so initViews
     * must run before applyTheme, setupNumpad and any screen switch.
     */
    private fun initViews() {
        rootContainer = findViewById(R.id.rootContainer)
        bottomSheet = findViewById(R.id.bottomSheet)
        titleText = findViewById(R.id.titleText)
        subtitleText = findViewById(R.id.subtitleText)
        pinEntryContainer = findViewById(R.id.pinEntryContainer)
        pinDotsContainer = findViewById(R.id.pinDotsContainer)
        errorText = findViewById(R.id.errorText)
        credentialsContainer = findViewById(R.id.credentialsContainer)
        credentialsList = findViewById(R.id.credentialsList)
        noCredentialsText = findViewById(R.id.noCredentialsText)
        progressBar = findViewById(R.id.progressBar)
        loginRequiredContainer = findViewById(R.id.loginRequiredContainer)
        openAppButton = findViewById(R.id.openAppButton)
        
        pinDots = listOf(
            findViewById(R.id.pinDot1),
            findViewById(R.id.pinDot2),
            findViewById(R.id.pinDot3),
            findViewById(R.id.pinDot4),
            findViewById(R.id.pinDot5)
        )
        
        // Vertical layout for the credentials list; showCredentials attaches the adapter later.
        credentialsList.layoutManager = LinearLayoutManager(this)
        
        // Update subtitle based on domain
        val domain = webDomain ?: targetPackageName.let { pkg -> 
            getDomainFromPackage(pkg) 
        }
        // webDomain takes priority over the package mapping. For example, package
        // "com.example.app" with no web domain gives "example.com" and the subtitle "Sign in to
        // example.com". An empty result, as from an empty package name, gives the generic prompt.
        if (domain.isNotEmpty()) {
            subtitleText.text = "Sign in to $domain"
        } else {
            subtitleText.text = "Authenticate to continue"
        }
    }
    
    /** Primary background: semi-transparent so overlay shows through. */
    private fun getThemeBackgroundWithTransparency(): Int {
        // Alpha sits in the top byte of an ARGB int. Shifting 0xF2 left by 24 bits and OR-ing in
        // the RGB gives 0xF20B0E10 for the default theme, which is a negative signed Int, the form
        // Android uses for such colors.
        val transparency = 0xF2  // ~95% opaque so overlay shows through
        return when (currentTheme.lowercase()) {
            "dark-grey" -> (transparency shl 24) or 0x0c0d0e   // #0c0d0e R12 G13 B14
            "dark-rust" -> (transparency shl 24) or 0x080707   // #080707 R8 G7 B7
            "dark-aurora" -> (transparency shl 24) or 0x100d18   // #100d18 R16 G13 B24
            "light" -> (transparency shl 24) or 0xFFFFFF // #FFFFFF
            else -> (transparency shl 24) or 0x0b0e10  // #0b0e10 R11 G14 B16
        }
    }

    /** Card color for credential items. */
    private fun getThemeCardColor(): Int = when (currentTheme.lowercase()) {
        "dark-grey" -> Color.parseColor("#1a1b1d")
        "dark-rust" -> Color.parseColor("#121212")
        "dark-aurora" -> Color.parseColor("#140f1d")
        "light" -> Color.parseColor("#ebecee")
        else -> Color.parseColor("#0e1214")
    }
    
    /** Primary text color. */
    private fun getThemeTextColor(): Int = when (currentTheme.lowercase()) {
        "dark-grey" -> Color.parseColor("#e5e7eb")
        "dark-rust" -> Color.parseColor("#fdf7ee")
        "dark-aurora" -> Color.parseColor("#e4e0ff")
        "light" -> Color.parseColor("#171f2c")
        else -> Color.parseColor("#f0f0f0")
    }

    /** Secondary text color. */
    private fun getThemeSecondaryTextColor(): Int = when (currentTheme.lowercase()) {
        "dark-grey" -> Color.parseColor("#c0c4cc")
        "dark-rust" -> Color.parseColor("#b6a793")
        "dark-aurora" -> Color.parseColor("#cfc3e9")
        "light" -> Color.parseColor("#4B5563")
        else -> Color.parseColor("#b8b8b8")
    }

    /** Accent color. */
    private fun getThemeAccentColor(): Int = when (currentTheme.lowercase()) {
        "dark-grey" -> Color.parseColor("#6ee0f6")
        "dark-rust" -> Color.parseColor("#e9652b")
        "dark-aurora" -> Color.parseColor("#9e67ff")
        "light" -> Color.parseColor("#3b82f6")
        else -> Color.parseColor("#00eaff")
    }

    /** Border color: faint white in dark themes, dark in light theme for visibility. */
    private fun getThemeBorderColor(): Int {
        // Same ARGB packing as the background: 0x30 shl 24 or 0xFFFFFF gives 0x30FFFFFF, which is
        // white at alpha 0x30. The light theme instead uses a half-opaque black parsed from a
        // string.
        val opacity = 0x30  // ~19% opacity for subtle border
        return when (currentTheme.lowercase()) {
            "dark-grey" -> (opacity shl 24) or 0xFFFFFF
            "dark-rust" -> (opacity shl 24) or 0xFFFFFF
            "dark-aurora" -> (opacity shl 24) or 0xFFFFFF
            "light" -> Color.parseColor("#80000000")  // dark border on light theme
            else -> (opacity shl 24) or 0xFFFFFF
        }
    }

    /** Overlay color based on theme */
    private fun getThemeOverlayColor(): Int {
        return when (currentTheme.lowercase()) {
            "light" -> Color.parseColor("#60000000")  // ~37% opacity black for light theme
            else -> Color.parseColor("#99000000")  // ~60% opacity black for dark themes
        }
    }

    /**
     * Apply dynamic colors based on the app theme
     */
    private fun applyTheme() {
        // Colors the fixed views once at startup. Credential rows are colored separately in the
        // adapter through the same getTheme* helpers, so both follow currentTheme.
        val backgroundWithTransparency = getThemeBackgroundWithTransparency()
        val textColor = getThemeTextColor()
        val secondaryTextColor = getThemeSecondaryTextColor()
        val overlayColor = getThemeOverlayColor()
        val accentColor = getThemeAccentColor()
        
        // Set transparent overlay based on theme
        rootContainer.setBackgroundColor(overlayColor)
        
        // Create bottom sheet background with rounded top corners
        val cornerRadius = floatArrayOf(32f, 32f, 32f, 32f, 0f, 0f, 0f, 0f)
        
        // Create background drawable with theme-based border color
        val borderColor = getThemeBorderColor()
        // cornerRadii takes four x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left. The array above therefore rounds only the two top corners, by 32 px.
        val fillDrawable = GradientDrawable().apply {
            setColor(backgroundWithTransparency)
            this.cornerRadii = cornerRadius
        }
        
        // A second drawable with no fill carries the 5 px stroke so it can be offset on its own.
        // The LayerDrawable draws it above the fill.
        val borderDrawable = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(5, borderColor)
            this.cornerRadii = cornerRadius
        }
        
        // Use InsetDrawable with negative bottom inset to hide the border at the bottom
        val bottomHideAmount = 5
        // An inset of -5 on the left, right and bottom makes the border drawable 5 px larger than
        // the sheet on those sides. That pushes those stroke segments outward, while the top edge
        // stays aligned with the fill.
        val borderInset = InsetDrawable(borderDrawable, -5, 0, -5, -bottomHideAmount)
        
        bottomSheet.background = LayerDrawable(arrayOf(fillDrawable, borderInset))
        
        // Apply colors to text elements
        titleText.setTextColor(textColor)
        subtitleText.setTextColor(secondaryTextColor)
        // The error red is fixed and does not follow the theme.
        errorText.setTextColor(Color.parseColor("#FB5B53"))
        noCredentialsText.setTextColor(secondaryTextColor)

        // App name label
        findViewById<TextView>(R.id.appNameText)?.setTextColor(textColor)
        
        // Progress bar tint
        progressBar.indeterminateTintList = ColorStateList.valueOf(accentColor)
        
        // Numpad theme - each theme gets contrast-friendly button tints
        val isLightTheme = currentTheme.lowercase() == "light"
        
        // Button backgrounds: light gray on light theme, dark on dark themes
        val buttonBgNormal = if (isLightTheme) Color.parseColor("#D1D5DB") else Color.parseColor("#3A3D42")
        // The state list below checks its state sets in order, and the empty set matches every
        // state, so the pressed entry must come first. The first color pairs with state_pressed
        // and the second with every other state.
        val buttonBgPressed = if (isLightTheme) Color.parseColor("#E5E7EB") else Color.parseColor("#1A1D21")
        
        val numpadStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(buttonBgNormal, buttonBgPressed)
        )

        // mapNotNull skips any digit button missing from the layout. setupNumpad, by contrast,
        // looks up the same ids without a null check.
        val numpadButtons = listOf(
            R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
            R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9
        ).mapNotNull { findViewById<TextView>(it) }

        numpadButtons.forEach {
            it.setTextColor(textColor)
            it.backgroundTintList = numpadStateList
        }

        findViewById<ImageView>(R.id.numBackspace)?.apply {
            setColorFilter(textColor)
            backgroundTintList = numpadStateList
        }
    }
    
    /**
     * Binds each digit button to onNumberPressed with its digit as a string, and binds the
     * backspace image to onBackspacePressed.
     */
    private fun setupNumpad() {
        val numpadListener = { number: String ->
            onNumberPressed(number)
        }
        
        // Number buttons
        listOf(
            R.id.num0 to "0", R.id.num1 to "1", R.id.num2 to "2",
            R.id.num3 to "3", R.id.num4 to "4", R.id.num5 to "5",
            R.id.num6 to "6", R.id.num7 to "7", R.id.num8 to "8",
            R.id.num9 to "9"
        ).forEach { (viewId, number) ->
            findViewById<TextView>(viewId).setOnClickListener {
                numpadListener(number)
            }
        }
        
        // Backspace
        findViewById<ImageView>(R.id.numBackspace).setOnClickListener {
            onBackspacePressed()
        }
    }
    
    private fun setupClickListeners() {
        // Tapping the dimmed overlay dismisses the sheet
        rootContainer.setOnClickListener {
            // The sheet's touch listener consumes its own touches, so this click fires only for
            // taps on the dimmed area outside the sheet.
            dismissWithAnimation()
        }
        
        // Drag down to dismiss; touches on the sheet are consumed so they don't reach the overlay
        bottomSheet.setOnTouchListener { _, event ->
            when (event.action) {
                // Returning true on ACTION_DOWN claims the gesture, so the MOVE and UP events
                // reach this listener. Touches consumed by clickable children, such as the numpad
                // keys, never get here.
                android.view.MotionEvent.ACTION_DOWN -> {
                    initialTouchY = event.rawY
                    isDragging = false
                    true
                }
                android.view.MotionEvent.ACTION_MOVE -> {
                    // Measured from the raw screen Y so the sheet's own translation does not skew
                    // it. For example, a finger moving from 400 to 460 gives a deltaY of 60, and
                    // the sheet follows 60 px down.
                    val deltaY = event.rawY - initialTouchY
                    // Only start dragging if moving downward significantly
                    if (deltaY > 10f) {
                        isDragging = true
                        // Translate bottom sheet with drag
                        bottomSheet.translationY = if (deltaY > 0) deltaY else 0f
                    }
                    true
                }
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> {
                    if (isDragging) {
                        // Example: a 600 px sheet is dismissed once it is dragged past 180 px; any
                        // shorter drag animates back to 0.
                        val sheetHeight = bottomSheet.height.toFloat()
                        
                        // If dragged more than 30% of sheet height, dismiss
                        if (bottomSheet.translationY > sheetHeight * 0.3f) {
                            dismissWithAnimation()
                        } else {
                            // Snap back with animation
                            bottomSheet.animate()
                                .translationY(0f)
                                .setDuration(OVERLAY_FADE_DURATION)
                                .setInterpolator(android.view.animation.DecelerateInterpolator())
                                .start()
                        }
                    }
                    // Reset at the end of every gesture, including a plain tap, so the next DOWN
                    // starts from a clean state.
                    isDragging = false
                    true
                }
                else -> false
            }
        }
        
        // Launches this app's own launcher activity so the user can log in, then closes without
        // setting a result, which leaves the default RESULT_CANCELED.
        openAppButton.setOnClickListener {
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                startActivity(intent)
            }
            finish()
        }
    }
    
    /**
     * Ignores digits once five are held. The fifth digit triggers verifyPin, and the buffer stays
     * full until clearPin empties it after a failure, so presses during the check are dropped.
     */
    private fun onNumberPressed(number: String) {
        if (currentPin.length < 5) {
            currentPin.append(number)
            updatePinDots()
            
            // Auto-submit when 5 digits entered
            if (currentPin.length == 5) {
                verifyPin()
            }
        }
    }
    
    /**
     * Removes the last digit and hides any error left by a failed attempt. An empty buffer is left
     * unchanged.
     */
    private fun onBackspacePressed() {
        if (currentPin.isNotEmpty()) {
            currentPin.deleteCharAt(currentPin.length - 1)
            updatePinDots()
            errorText.visibility = View.GONE
        }
    }
    
    /**
     * Example: with three digits entered, dots 0 to 2 get the filled drawable and dots 3 and 4 get
     * the empty one.
     */
    private fun updatePinDots() {
        pinDots.forEachIndexed { index, dot ->
            dot.setBackgroundResource(
                if (index < currentPin.length) R.drawable.pin_dot_filled 
                else R.drawable.pin_dot_empty
            )
        }
    }
    
    /**
     * Animate the bottom sheet sliding up from bottom with overlay fade-in
     */
    private fun animateBottomSheetIn() {
        // A hardware layer is held only during the slide and is released in the end action, so the
        // sheet is not kept as a cached layer afterwards.
        bottomSheet.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
        // Fade in overlay first
        rootContainer.animate()
            .alpha(1f)
            .setDuration(OVERLAY_FADE_DURATION)
            .setInterpolator(android.view.animation.DecelerateInterpolator())
            .start()
        
        // Slide up bottom sheet with spring-like deceleration
        val startY = bottomSheet.height.toFloat().takeIf { it > 0f } ?: 800f
        // Falls back to 800 px when the sheet has no height yet. onCreate calls this from a layout
        // listener, where the height is already known.
        bottomSheet.translationY = startY
        bottomSheet.animate()
            .translationY(0f)
            .setDuration(ANIMATION_DURATION_IN)
            .setInterpolator(android.view.animation.DecelerateInterpolator(1.5f))
            .withEndAction { bottomSheet.setLayerType(android.view.View.LAYER_TYPE_NONE, null) }
            .start()
    }
    
    /**
     * Animate the bottom sheet sliding down and fade out overlay before finishing
     */
    private fun dismissWithAnimation() {
        // Reached from back, an overlay tap, a long drag, or the biometric failure callback. The
        // result is set and the activity finished only in the end action, after the 220 ms slide.
        bottomSheet.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
        rootContainer.animate()
            .alpha(0f)
            .setDuration(OVERLAY_FADE_DURATION)
            .setInterpolator(android.view.animation.DecelerateInterpolator())
            .start()
        
        // Slide bottom sheet down
        bottomSheet.animate()
            .translationY(bottomSheet.height.toFloat())
            .setDuration(ANIMATION_DURATION_OUT)
            .setInterpolator(android.view.animation.DecelerateInterpolator(1.2f))
            .withEndAction {
                setResult(Activity.RESULT_CANCELED)
                finish()
                // Before API 34 the exit animation is cleared right after finish() with the
                // deprecated call; on newer versions only the opening transition is overridden, in
                // onCreate.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    @Suppress("DEPRECATION")
                    overridePendingTransition(0, 0)
                }
            }
            .start()
    }

    /**
     * Reads the stored method again. Biometrics are used only when it is "biometric", the device
     * has a secure lock screen and the helper reports biometrics available; otherwise the PIN pad
     * is shown.
     */
    private fun showAuthOptions() {
        // Check user preference (default: biometric)
        authMethod = preferences.getString(AUTH_METHOD_KEY, "biometric") ?: "biometric"

        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val useBiometric = authMethod == "biometric" && keyguardManager.isKeyguardSecure &&
                           biometricHelper?.isBiometricAvailable() == true

        if (useBiometric) {
            // Hide PIN entry (keeping its space) and start the biometric prompt after a short delay
            pinEntryContainer.visibility = View.INVISIBLE
            credentialsContainer.visibility = View.GONE
            loginRequiredContainer.visibility = View.GONE
            progressBar.visibility = View.GONE
            titleText.text = "Authenticating..."
            // The prompt is started from the scope, so if the activity is destroyed during the 150
            // ms delay, the coroutine is cancelled and no prompt appears.
            scope.launch {
                delay(150) // Delay before launching biometric dialog
                biometricHelper?.authenticate(
                    this@AutofillBottomSheetActivity,
                    {
                        // Calls api.setPinVerified(true), then takes the same branch as a valid
                        // PIN in verifyPin: a direct fill when a credential was passed in,
                        // otherwise the list.
                        api.setPinVerified(true)
                        if (fillImmediately && (selectedPassword != null || selectedTotpSecret != null)) {
                            fillImmediatelyAndFinish()
                        } else {
                            loadCredentials()
                        }
                    },
                    { dismissWithAnimation() }
                )
            }
        } else {
            showPinEntry()
        }
    }
    
    /**
     * Sets the title and switches which container is visible; it does not touch the progress bar
     * or the PIN buffer.
     */
    private fun showPinEntry() {
        titleText.text = "Enter PIN"
        pinEntryContainer.visibility = View.VISIBLE
        credentialsContainer.visibility = View.GONE
        loginRequiredContainer.visibility = View.GONE
    }
    
    /**
     * Replaces the subtitle that initViews set from the domain.
     */
    private fun showLoginRequired() {
        titleText.text = getString(R.string.autofill_login_required)
        subtitleText.text = "Please open SyviNix app and login first"
        pinEntryContainer.visibility = View.GONE
        credentialsContainer.visibility = View.GONE
        loginRequiredContainer.visibility = View.VISIBLE
    }
    
    /**
     * Checks the five-digit buffer through the API. On a valid PIN the loading state stays on,
     * because loadCredentials turns it off when the list is ready and fillImmediatelyAndFinish
     * closes the activity. An invalid PIN or a failed Result shows the error, clears the buffer
     * and shakes the dots. A thrown exception clears the buffer without the shake.
     */
    private fun verifyPin() {
        setLoading(true)
        errorText.visibility = View.GONE
        
        scope.launch {
            try {
                val result = api.verifyPin(currentPin.toString())
                
                result.fold(
                    onSuccess = { isValid ->
                        if (isValid) {
                            // If we have immediate fill data, fill directly without showing credentials
                            if (fillImmediately && (selectedPassword != null || selectedTotpSecret != null)) {
                                fillImmediatelyAndFinish()
                            } else {
                                loadCredentials()
                            }
                        } else {
                            setLoading(false)
                            showError("Invalid PIN")
                            clearPin()
                            shakeDotsAnimation()
                        }
                    },
                    onFailure = { error ->
                        setLoading(false)
                        showError(error.message ?: "Verification failed")
                        clearPin()
                        shakeDotsAnimation()
                    }
                )
            } catch (e: Exception) {
                setLoading(false)
                showError("Error verifying PIN")
                clearPin()
            }
        }
    }
    
    /**
     * Fill the selected credentials immediately without showing the credentials list,
     * then finish the activity.
     */
    private fun fillImmediatelyAndFinish() {
        // Builds one dataset from the credential passed in the intent. A non-null password selects
        // credentials mode even when a TOTP secret is also present; the TOTP branch runs only when
        // the password is null. If no field could be filled, or building throws, the result is
        // RESULT_CANCELED.
        try {
            val fillResponse = FillResponse.Builder()
            val datasetBuilder = Dataset.Builder()
            var hasValue = false
            
            if (selectedPassword != null) {
                // Credentials mode - fill username + password
                val username = selectedUsername
                // Every value in this dataset shares one presentation, labelled with the username,
                // or "Account" when none was passed.
                val inlinePresentation = createPresentation(username ?: "Account")
                
                // Fill username and, if it is a separate field, email
                if (usernameId != null && !selectedUsername.isNullOrEmpty()) {
                    datasetBuilder.setValue(usernameId!!, AutofillValue.forText(selectedUsername!!), inlinePresentation)
                    hasValue = true
                }
                // The email field gets the same username value, but only when its AutofillId
                // differs from usernameId, so a field tagged as both is not set twice.
                if (emailId != null && !selectedUsername.isNullOrEmpty() && emailId != usernameId) {
                    datasetBuilder.setValue(emailId!!, AutofillValue.forText(selectedUsername!!), inlinePresentation)
                    hasValue = true
                }
                
                // Fill password
                if (passwordId != null && selectedPassword!!.isNotEmpty()) {
                    // An empty password is skipped, so a username alone can still make hasValue
                    // true and return a dataset.
                    datasetBuilder.setValue(passwordId!!, AutofillValue.forText(selectedPassword!!), inlinePresentation)
                    hasValue = true
                }
            } else if (selectedTotpSecret != null) {
                // TOTP mode - fill the OTP
                val totpCode = TotpGenerator.generateTotp(selectedTotpSecret!!)
                // The code above is computed when the dataset is built. The presentation label is
                // the issuer, or "2FA Code" when none was passed.
                val inlinePresentation = createPresentation(selectedTotpIssuer ?: "2FA Code")
                
                if (otpId != null) {
                    datasetBuilder.setValue(otpId!!, AutofillValue.forText(totpCode), inlinePresentation)
                    hasValue = true
                }
            }
            
            // The FillResponse is returned under EXTRA_AUTHENTICATION_RESULT, the extra the
            // autofill framework reads from this activity's result intent.
            if (hasValue) {
                fillResponse.addDataset(datasetBuilder.build())
                val resultIntent = Intent().apply {
                    putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, fillResponse.build())
                }
                setResult(Activity.RESULT_OK, resultIntent)
            } else {
                setResult(Activity.RESULT_CANCELED)
            }
        } catch (e: Exception) {
            setResult(Activity.RESULT_CANCELED)
        }
        
        // finish() runs on every path, after whichever result was set.
        finish()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }
    
    /**
     * Create RemoteViews used as the dataset presentation
     */
    private fun createPresentation(text: String): RemoteViews {
        // Built from this app's package and the autofill_item layout; the text is the only field
        // it sets.
        val presentation = RemoteViews(packageName, R.layout.autofill_item)
        presentation.setTextViewText(R.id.autofill_text, text)
        return presentation
    }
    
    /**
     * Fetches matches off the main thread and then shows them. The password search uses the
     * domain. The TOTP search uses an issuer name derived from the domain and runs only when an
     * OTP field was passed. A failed Result from either search becomes an empty list, so only a
     * thrown exception reaches the error text.
     */
    private fun loadCredentials() {
        setLoading(true)
        
        scope.launch {
            try {
                // Search by domain (e.g. twitter.com)
                val searchDomain = webDomain ?: getDomainFromPackage(targetPackageName)
                
                var passwords = emptyList<PasswordEntry>()
                // An empty domain skips the password search. For example, an empty package name
                // with no web domain leaves passwords empty.
                if (searchDomain.isNotEmpty()) {
                    passwords = withContext(Dispatchers.IO) {
                        api.searchPasswords(searchDomain).getOrDefault(emptyList())
                    }
                }
                
                // For OTP/2FA: match by issuer derived from the domain (e.g. twitch.tv -> "Twitch")
                val issuer = extractIssuerFromDomain(searchDomain)
                // Example: the domain "example.com" gives the issuer "Example". An empty domain
                // gives an issuer of "", and the search still runs when otpId is set.
                var totps = emptyList<TotpEntry>()
                if (otpId != null) {
                    totps = withContext(Dispatchers.IO) {
                        api.searchTotps(issuer).getOrDefault(emptyList())
                    }
                }
                
                // The launch already runs on Dispatchers.Main, and this switch keeps the view
                // updates on the main thread.
                withContext(Dispatchers.Main) {
                    setLoading(false)
                    showCredentials(passwords, totps)
                }
            } catch (e: Exception) {
                Log.e("AutofillBottomSheet", "Error loading credentials", e)
                withContext(Dispatchers.Main) {
                    setLoading(false)
                    noCredentialsText.text = "Failed to load passwords. Please try again."
                    noCredentialsText.visibility = View.VISIBLE
                }
            }
        }
    }
    
    /**
     * The title reads "Select 2FA Code" only when there are TOTPs and no passwords. A new adapter
     * replaces any earlier one, and the countdown loop starts only when at least one TOTP row
     * exists. With no matches the loop is stopped and the empty text is shown.
     */
    private fun showCredentials(passwords: List<PasswordEntry>, totps: List<TotpEntry>) {
        titleText.text = if (totps.isNotEmpty() && passwords.isEmpty()) {
            "Select 2FA Code"
        } else {
            "Use saved password?"
        }
        
        pinEntryContainer.visibility = View.GONE
        credentialsContainer.visibility = View.VISIBLE
        
        if (passwords.isEmpty() && totps.isEmpty()) {
            noCredentialsText.visibility = View.VISIBLE
            credentialsList.visibility = View.GONE
            stopTotpUpdates()
        } else {
            noCredentialsText.visibility = View.GONE
            credentialsList.visibility = View.VISIBLE
            
            // Clicks go through the companion's onCredentialClicked, which dispatches to
            // selectPassword or selectTotp by item type.
            credentialsAdapter = CredentialsAdapter(passwords, totps) { item -> onCredentialClicked(this, item) }
            credentialsList.adapter = credentialsAdapter
            
            if (totps.isNotEmpty()) {
                startTotpUpdates()
            }
        }
    }
    
    /**
     * Fills the tapped entry. The username field prefers username over email and the email field
     * prefers email over username, so an entry with only an email fills both with it. A separate
     * email field is filled only when its id differs from usernameId. If nothing is filled, or
     * building throws, the result is RESULT_CANCELED, and the activity finishes in every case.
     */
    private fun selectPassword(entry: PasswordEntry) {
        try {
            val fillResponse = FillResponse.Builder()
            val datasetBuilder = Dataset.Builder()
            
            val displayName = entry.username ?: entry.email ?: entry.name ?: "Unknown"
            val inlinePresentation = createPresentation(displayName)
            
            var hasValue = false
            if (usernameId != null) {
                val usernameValue = entry.username ?: entry.email ?: ""
                if (usernameValue.isNotEmpty()) {
                    datasetBuilder.setValue(usernameId!!, AutofillValue.forText(usernameValue), inlinePresentation)
                    hasValue = true
                }
            }
            if (emailId != null && emailId != usernameId) {
                val emailValue = entry.email ?: entry.username ?: ""
                if (emailValue.isNotEmpty()) {
                    datasetBuilder.setValue(emailId!!, AutofillValue.forText(emailValue), inlinePresentation)
                    hasValue = true
                }
            }
            if (passwordId != null && entry.password.isNotEmpty()) {
                datasetBuilder.setValue(passwordId!!, AutofillValue.forText(entry.password), inlinePresentation)
                hasValue = true
            }
            
            if (hasValue) {
                fillResponse.addDataset(datasetBuilder.build())
                val resultIntent = Intent().apply {
                    putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, fillResponse.build())
                }
                setResult(Activity.RESULT_OK, resultIntent)
            } else {
                setResult(Activity.RESULT_CANCELED)
            }
        } catch (e: Exception) {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }
    
    /**
     * Generates the code at tap time from the entry's secret and returns a one-field dataset for
     * otpId, labelled with the issuer. Without an OTP field the result is RESULT_CANCELED. The
     * activity finishes in every case.
     */
    private fun selectTotp(entry: TotpEntry) {
        try {
            val totpCode = com.syvinix.app.autofill.TotpGenerator.generateTotp(entry.secret)
            
            if (otpId != null) {
                val fillResponse = FillResponse.Builder()
                val inlinePresentation = createPresentation(entry.issuer)
                
                val dataset = Dataset.Builder()
                    .setValue(otpId!!, AutofillValue.forText(totpCode), inlinePresentation)
                    .build()
                
                fillResponse.addDataset(dataset)
                
                val resultIntent = Intent().apply {
                    putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, fillResponse.build())
                }
                setResult(Activity.RESULT_OK, resultIntent)
            } else {
                setResult(Activity.RESULT_CANCELED)
            }
        } catch (e: Exception) {
            setResult(Activity.RESULT_CANCELED)
        }
        
        finish()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }
    
    /**
     * Empties the buffer and redraws the dots, which lets onNumberPressed accept digits again.
     */
    private fun clearPin() {
        currentPin.clear()
        updatePinDots()
    }
    
    /**
     * Shows the spinner and dims the numpad to half alpha while a check or load runs; the reverse
     * restores both.
     */
    private fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        
        // Dim numpad while loading
        val numPad = findViewById<LinearLayout>(R.id.numpadContainer)
        numPad.alpha = if (loading) 0.5f else 1f
    }
    
    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }
    
    /**
     * Four chained 50 ms steps move the dots to -10, +10, -10 and back to 0 px, about 200 ms in
     * all. Each step starts from the previous step's end action, so the steps never overlap and
     * the row ends where it began.
     */
    private fun shakeDotsAnimation() {
        pinDotsContainer.animate()
            .translationX(-10f)
            .setDuration(50)
            .withEndAction {
                pinDotsContainer.animate()
                    .translationX(10f)
                    .setDuration(50)
                    .withEndAction {
                        pinDotsContainer.animate()
                            .translationX(-10f)
                            .setDuration(50)
                            .withEndAction {
                                pinDotsContainer.animate()
                                    .translationX(0f)
                                    .setDuration(50)
                                    .start()
                            }.start()
                    }.start()
            }.start()
    }
    
    /**
     * First looks the package up in a fixed table of package-to-domain pairs. Otherwise it takes
     * the second dot-separated segment and appends ".com", so "com.example.app" gives
     * "example.com". A name with no dot, including the empty string, gives "" because split then
     * returns a single part.
     */
    private fun getDomainFromPackage(packageName: String): String {
        // Map common package names to domains
        val knownDomains = mapOf(
            "com.facebook.katana" to "facebook.com",
            "com.instagram.android" to "instagram.com",
            "tv.twitch.android.app" to "twitch.tv",
            "com.twitter.android" to "twitter.com",
            "com.github.android" to "github.com",
            "com.discord" to "discord.com"
        )
        knownDomains[packageName]?.let { return it }

        // Try to extract domain from package name
        val parts = packageName.split(".")
        return if (parts.size >= 2) {
            "${parts[1]}.com"
        } else {
            ""
        }
    }
    
    /**
     * Extract a meaningful issuer name from a domain for TOTP matching
     * Examples:
     * - "twitch.tv" -> "Twitch"
     * - "google.com" -> "Google"
     * - "github.com" -> "Github"
     * - "netflix.com" -> "Netflix"
     */
    private fun extractIssuerFromDomain(domain: String): String {
        // Takes the label before the last one and capitalises its first character, so
        // "mail.example.com" gives "Example". A domain without dots is used whole: "localhost"
        // gives "Localhost".
        if (domain.isEmpty()) return ""
        
        val parts = domain.split(".")
        
        // Get second-level domain (e.g., "twitch" from "twitch.tv")
        val mainDomain = when {
            parts.size >= 2 -> parts[parts.size - 2]  // Get domain before TLD
            parts.isNotEmpty() -> parts[0]
            else -> return ""
        }
        
        // Capitalize first letter for display
        return mainDomain.replaceFirstChar { it.uppercase() }
    }
    
    // ==================== Credentials Adapter ====================
    
    sealed class CredentialItem {
        /**
         * Wraps the two entry types so the adapter can hold one mixed list and the click handler
         * can branch over them exhaustively with when.
         */
        data class Password(val entry: PasswordEntry) : CredentialItem()
        data class Totp(val entry: TotpEntry) : CredentialItem()
    }
    
    /**
     * Inner class, so it can read the activity's theme helpers and layoutInflater. It lists every
     * TOTP row first and then every password, and it keeps the holders bound to TOTP positions so
     * the one-second tick can update them without rebinding.
     */
    inner class CredentialsAdapter(
        passwords: List<PasswordEntry>,
        private val totps: List<TotpEntry>,
        private val onItemClick: (CredentialItem) -> Unit
    ) : RecyclerView.Adapter<CredentialsAdapter.ViewHolder>() {
        
        /**
         * Example: two TOTPs and three passwords give positions 0 and 1 for codes and 2 to 4 for
         * passwords. totpViewHolders is keyed by these positions.
         */
        private val items = totps.map { CredentialItem.Totp(it) } + 
                            passwords.map { CredentialItem.Password(it) }
        
        // Store ViewHolders for TOTP items to update their progress
        private val totpViewHolders = mutableMapOf<Int, ViewHolder>()
        
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.credentialIcon)
            val username: TextView = view.findViewById(R.id.credentialUsername)
            val password: TextView = view.findViewById(R.id.credentialPassword)
            val totpProgressContainer: FrameLayout = view.findViewById(R.id.totpProgressContainer)
            val totpProgress: ProgressBar = view.findViewById(R.id.totpProgress)
            val totpSeconds: TextView = view.findViewById(R.id.totpSeconds)
        }
        
        /**
         * Every row type inflates the same item_credential layout; password rows hide its progress
         * container.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.item_credential, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (val item = items[position]) {
                is CredentialItem.Password -> {
                    // Password rows show a name and a fixed row of twelve bullets, never the
                    // password or its length.
                    holder.username.text = item.entry.username 
                        ?: item.entry.email 
                        ?: item.entry.name 
                        ?: "Unknown"
                    holder.password.text = "\u2022".repeat(12)
                    holder.totpProgressContainer.visibility = View.GONE
                    
                    // Apply theme
                    applyThemeToCredentialItem(holder.itemView, false)
                    
                    holder.itemView.setOnClickListener {
                        onItemClick(item)
                    }
                    // Remove from TOTP tracking, under whichever position this holder was kept
                    totpViewHolders.values.remove(holder)
                }
                is CredentialItem.Totp -> {
                    // The code and remaining time are computed at bind time, so a row scrolled
                    // back into view shows a current code before the next tick.
                    val code = com.syvinix.app.autofill.TotpGenerator.generateTotp(item.entry.secret)
                    val remaining = com.syvinix.app.autofill.TotpGenerator.getTimeRemaining()
                    
                    holder.username.text = item.entry.issuer
                    holder.password.text = formatTotpCode(code)
                    
                    // Show progress ring and seconds
                    holder.totpProgressContainer.visibility = View.VISIBLE
                    // The progress scale is fixed at 30 steps and filled with the remaining value,
                    // so the ring shrinks as the period runs out.
                    holder.totpProgress.max = 30
                    holder.totpProgress.progress = remaining
                    holder.totpSeconds.text = remaining.toString()
                    
                    // Store ViewHolder for updates, dropping the position it showed before
                    totpViewHolders.values.remove(holder)
                    // Each holder is kept under at most one position: it is removed from the map
                    // before being stored here, and password binds remove it too. A recycled
                    // holder is therefore never updated for a row it no longer shows.
                    totpViewHolders[position] = holder
                    
                    // Apply theme
                    applyThemeToCredentialItem(holder.itemView, true)
                    
                    holder.itemView.setOnClickListener {
                        onItemClick(item)
                    }
                }
            }
        }
        
        /**
         * Builds a fresh rounded card background with 16 px corners on every bind and recolors the
         * row's texts and icon. TOTP rows also get the accent on their seconds text and progress
         * tint, which updateTotpCountdowns overrides near the end of a period.
         */
        private fun applyThemeToCredentialItem(view: View, isTotp: Boolean) {
            val cardColor = getThemeCardColor()
            val textColor = getThemeTextColor()
            val secondaryColor = getThemeSecondaryTextColor()
            val accentColor = getThemeAccentColor()
            
            // Update item background
            val background = GradientDrawable().apply {
                setColor(cardColor)
                cornerRadius = 16f
            }
            view.background = background
            
            // Update text colors
            view.findViewById<TextView>(R.id.credentialUsername)?.setTextColor(textColor)
            view.findViewById<TextView>(R.id.credentialPassword)?.setTextColor(secondaryColor)
            view.findViewById<ImageView>(R.id.credentialIcon)?.setColorFilter(accentColor)
            
            // Update TOTP-specific colors
            if (isTotp) {
                view.findViewById<TextView>(R.id.totpSeconds)?.setTextColor(accentColor)
                view.findViewById<ProgressBar>(R.id.totpProgress)?.progressTintList = 
                    ColorStateList.valueOf(accentColor)
            }
        }
        
        override fun getItemCount(): Int = items.size
        
        /**
         * Update TOTP countdown for all visible TOTP items
         * Called every second from the activity's timer
         */
        fun updateTotpCountdowns() {
            // Reads the remaining time once per tick and applies it to every tracked TOTP holder;
            // positions without a bound holder are skipped.
            val remaining = com.syvinix.app.autofill.TotpGenerator.getTimeRemaining()
            // The refresh runs only while remaining is 29 or higher, the first tick or two of a
            // period. With a one-second tick, codes are therefore regenerated near each rollover
            // rather than on every tick.
            val shouldRefreshCode = remaining >= 29  // Refresh code when new period starts
            
            val accentColor = this@AutofillBottomSheetActivity.getThemeAccentColor()
            
            items.forEachIndexed { index, item ->
                if (item is CredentialItem.Totp) {
                    totpViewHolders[index]?.let { holder ->
                        // Update progress bar
                        holder.totpProgress.progress = remaining
                        holder.totpSeconds.text = remaining.toString()
                        
                        // Update color based on time remaining
                        val color = when {
                            // Example: 7 seconds left gives orange, 4 gives red, and 12 restores
                            // the accent, so the color resets on its own when a new period starts.
                            remaining <= 5 -> Color.parseColor("#FF5252")  // Red
                            remaining <= 10 -> Color.parseColor("#FFB74D") // Orange
                            else -> accentColor
                        }
                        holder.totpSeconds.setTextColor(color)
                        holder.totpProgress.progressTintList = ColorStateList.valueOf(color)
                        
                        // Refresh TOTP code when a new period starts
                        if (shouldRefreshCode) {
                            val newCode = com.syvinix.app.autofill.TotpGenerator.generateTotp(item.entry.secret)
                            holder.password.text = formatTotpCode(newCode)
                        }
                    }
                }
            }
        }
        
        /**
         * Splits a six-digit code into two groups of three, so "123456" becomes "123 456"; codes
         * of any other length are shown unchanged.
         */
        private fun formatTotpCode(code: String): String {
            return if (code.length == 6) {
                "${code.substring(0, 3)} ${code.substring(3)}"
            } else {
                code
            }
        }
    }
    
    // ==================== TOTP Updates ====================
    
    private fun startTotpUpdates() {
        stopTotpUpdates()  // Stop any existing job
        
        // The loop runs on the scope's main dispatcher, so updateTotpCountdowns touches views on
        // the main thread. The first tick comes one second after start, since the bind has already
        // drawn the initial values. The loop ends when stopTotpUpdates or the scope's cancellation
        // in onDestroy cancels it.
        totpUpdateJob = scope.launch {
            while (isActive) {
                delay(1000)  // Update every second
                credentialsAdapter?.updateTotpCountdowns()
            }
        }
    }
    
    /**
     * Does nothing when no job is running. Clearing the field lets startTotpUpdates,
     * showCredentials and onDestroy call it in any order.
     */
    private fun stopTotpUpdates() {
        totpUpdateJob?.cancel()
        totpUpdateJob = null
    }
}
