/*
 * Runs a device-authentication screen: a dimmed full-screen overlay with a themed bottom sheet,
 * over which the system biometric or screen-lock prompt opens as soon as the activity is created.
 * onCreate reads the target domain from the intent and the theme name from app preferences, builds
 * the sheet with colours picked from that theme, then starts the prompt. On success it marks the
 * PIN as verified through SyviNixApi, sends ACTION_AUTH_SUCCESS to this app's own package and
 * finishes. An authentication error, unavailable authenticators, the back button or
 * dismissOnOverlayClick instead send ACTION_AUTH_CANCELLED and finish.
 */
package com.syvinix.app.accessibility;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.os.ExecutorCompat;
import androidx.fragment.app.FragmentActivity;

import com.syvinix.app.api.SyviNixApi;
import com.syvinix.app.autofill.BiometricAuthHelper;

import java.util.Locale;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.ActivityClickListener;
import unnamed.ViewClickListener;

public final class DeviceAuthActivity extends FragmentActivity {
    public static final Companion Companion = new Companion(null);
    /**
     * Intent extra holding the domain shown in the subtitle; if it is missing, the domain is empty
     * and a generic subtitle is used.
     */
    public static final String EXTRA_DOMAIN = "domain";
    /**
     * Both result broadcasts are sent with the package set to this app, so only receivers in the
     * same package get them.
     */
    public static final String ACTION_AUTH_SUCCESS = "com.syvinix.app.AUTH_SUCCESS";
    public static final String ACTION_AUTH_CANCELLED = "com.syvinix.app.AUTH_CANCELLED";
    private String domain = "";
    /**
     * Each colour getter lowercases this name; any name other than the four listed, including the
     * default "dark", selects the default palette.
     */
    private String currentTheme = "dark";
    /**
     * Created in onCreate before the prompt starts, so it is set by the time onAuthSuccess uses
     * it.
     */
    private SyviNixApi api;

    private final int getThemeAccentColor() {
        // Locale.ROOT keeps lowercasing independent of the device language, so "LIGHT" maps to
        // "light" even under a Turkish locale.
        String strToLowerCase = this.currentTheme.toLowerCase(Locale.ROOT);
        return switch (strToLowerCase) {
            case "dark-grey" -> Color.parseColor("#6ee0f6");
            case "dark-rust" -> Color.parseColor("#e9652b");
            case "light" -> Color.parseColor("#3b82f6");
            case "dark-aurora" -> Color.parseColor("#9e67ff");
            default -> Color.parseColor("#00eaff");
        };
    }

    private final int getThemeBackgroundColor() {
        String strToLowerCase = this.currentTheme.toLowerCase(Locale.ROOT);
        return switch (strToLowerCase) {
            // These colours are ARGB with alpha F2 (242 of 255, about 95% opaque), so the sheet is
            // nearly but not fully opaque.
            case "dark-grey" -> Color.parseColor("#F20c0d0e");
            case "dark-rust" -> Color.parseColor("#F2080707");
            case "light" -> Color.parseColor("#F2FFFFFF");
            case "dark-aurora" -> Color.parseColor("#F2100d18");
            default -> Color.parseColor("#F20b0e10");
        };
    }

    private final int getThemeTextColor() {
        String strToLowerCase = this.currentTheme.toLowerCase(Locale.ROOT);
        return switch (strToLowerCase) {
            case "dark-grey" -> Color.parseColor("#e5e7eb");
            case "dark-rust" -> Color.parseColor("#fdf7ee");
            case "light" -> Color.parseColor("#171f2c");
            case "dark-aurora" -> Color.parseColor("#e4e0ff");
            default -> Color.parseColor("#f0f0f0");
        };
    }

    private final int getThemeSecondaryTextColor() {
        String strToLowerCase = this.currentTheme.toLowerCase(Locale.ROOT);
        return switch (strToLowerCase) {
            case "dark-grey" -> Color.parseColor("#c0c4cc");
            case "dark-rust" -> Color.parseColor("#b6a793");
            case "light" -> Color.parseColor("#727272");
            case "dark-aurora" -> Color.parseColor("#cfc3e9");
            default -> Color.parseColor("#b8b8b8");
        };
    }

    private final void createThemedContainer() {
        String overlayColor;
        String theme = this.currentTheme.toLowerCase(Locale.ROOT);
        // Dark themes get a 0x99 (60%) black scrim; the light theme gets a lighter 0x60 (about
        // 38%) one.
        if (!theme.equals("light")) {
            overlayColor = "#99000000";
        } else {
            overlayColor = "#60000000";
        }
        FrameLayout root = new FrameLayout(this);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(rootParams);
        root.setBackgroundColor(Color.parseColor(overlayColor));
        // The full-screen root sits behind the sheet, so taps outside the sheet land on this
        // listener.
        root.setOnClickListener(new ActivityClickListener(this, 1));
        LinearLayout modal = new LinearLayout(this);
        FrameLayout.LayoutParams modalParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchors the sheet to the screen's bottom edge.
        modalParams.gravity = Gravity.BOTTOM;
        modal.setLayoutParams(modalParams);
        modal.setOrientation(LinearLayout.VERTICAL);
        modal.setGravity(Gravity.CENTER);
        // Padding and the handle size below are raw pixels, not dp, so they appear smaller on
        // denser screens.
        modal.setPadding(48, 48, 48, 80);
        int backgroundColor = getThemeBackgroundColor();
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(backgroundColor);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners are rounded because the bottom edge meets the screen edge.
        backgroundDrawable.setCornerRadii(new float[]{48.0f, 48.0f, 48.0f, 48.0f, 0.0f, 0.0f, 0.0f, 0.0f});
        modal.setBackground(backgroundDrawable);
        // Setting a listener makes the sheet clickable, so taps on it are consumed here instead of
        // reaching the root.
        modal.setOnClickListener(new ViewClickListener(1));
        View handle = new View(this);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(100, 12);
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.setMargins(0, 16, 0, 32);
        handle.setLayoutParams(handleParams);
        GradientDrawable handleDrawable = new GradientDrawable();
        handleDrawable.setColor(Color.parseColor("#4D4D4D"));
        handleDrawable.setCornerRadius(6.0f);
        handle.setBackground(handleDrawable);
        modal.addView(handle);
        TextView title = new TextView(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleParams.setMargins(0, 0, 0, 16);
        title.setLayoutParams(titleParams);
        title.setText("Authenticate");
        title.setTextSize(20.0f);
        title.setTextColor(getThemeTextColor());
        title.setGravity(Gravity.CENTER);
        modal.addView(title);
        TextView subtitle = new TextView(this);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.gravity = Gravity.CENTER_HORIZONTAL;
        subtitleParams.setMargins(0, 0, 0, 32);
        subtitle.setLayoutParams(subtitleParams);
        // With domain "example.com" the subtitle reads "Sign in to example.com"; an empty domain
        // shows the generic line.
        subtitle.setText(this.domain.length() > 0 ? "Sign in to " + this.domain : "Use fingerprint or screen lock");
        subtitle.setTextSize(14.0f);
        subtitle.setTextColor(getThemeSecondaryTextColor());
        subtitle.setGravity(Gravity.CENTER);
        modal.addView(subtitle);
        ProgressBar progress = new ProgressBar(this);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressParams.setMargins(0, 0, 0, 32);
        progress.setLayoutParams(progressParams);
        // Indeterminate spinner in the accent colour that keeps spinning until the activity
        // finishes.
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(getThemeAccentColor()));
        modal.addView(progress);
        root.addView(modal);
        setContentView(root);
    }

    public static void dismissOnOverlayClick(DeviceAuthActivity activity, View view) {
        // Dismissing by tap counts as cancellation and sends the cancelled broadcast.
        activity.onAuthFailed();
    }

    // Consumes taps on the sheet so they do not reach the dismissing overlay.
    public static void ignoreSheetClick(View view) {
    }

    private final void showBiometricPrompt() {
        Executor executor;
        BiometricManager biometricManager = BiometricManager.from(this);
        // The same authenticator flags feed both the availability check and the prompt, so the two
        // agree on what is allowed.
        int authenticatorFlags = BiometricAuthHelper.allowedAuthenticators();
        int canAuthenticate = biometricManager.canAuthenticate(authenticatorFlags);
        // Any non-success status, such as no hardware or nothing enrolled, ends the screen at once
        // as a cancellation without showing a prompt.
        if (canAuthenticate != BiometricManager.BIOMETRIC_SUCCESS) {
            onAuthFailed();
            return;
        }
        // Both branches deliver prompt callbacks on the main thread, so finish and the broadcasts
        // run on the UI thread. Below API 28 a main-looper Handler is wrapped as the Executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            executor = ContextCompat.getMainExecutor(this);
        } else {
            Handler handler = new Handler(getMainLooper());
            executor = ExecutorCompat.create(handler);
        }
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Errors include the user cancelling and too many attempts; every error ends the
                // screen as cancelled.
                super.onAuthenticationError(errorCode, errString);
                DeviceAuthActivity.this.onAuthFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                DeviceAuthActivity.this.onAuthSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                // A rejected biometric reaches only this callback, so the prompt stays open for
                // another try and the activity keeps running.
                super.onAuthenticationFailed();
            }
        });
        BiometricPrompt.PromptInfo promptInfoBuild = new BiometricPrompt.PromptInfo.Builder().setTitle("SyviNix").setSubtitle("Authenticate to access passwords").setAllowedAuthenticators(authenticatorFlags).build();
        biometricPrompt.authenticate(promptInfoBuild);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabled from the start, so back cancels with a broadcast instead of simply closing the
        // activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DeviceAuthActivity.this.onAuthFailed();
            }
        });
        // FLAG_SECURE blocks screenshots and screen recording of this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Clears the window's own background so the root's translucent scrim is the only fill.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the transparent bar colours below to take
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        this.api = new SyviNixApi(this);
        // A missing extra becomes an empty domain.
        this.domain = getIntent().getStringExtra(EXTRA_DOMAIN) != null ? getIntent().getStringExtra(EXTRA_DOMAIN) : "";
        SharedPreferences prefs = getSharedPreferences("app_preferences", MODE_PRIVATE);
        // Falls back to "dark" when no theme is stored, so the colour getters never lowercase
        // null.
        this.currentTheme = prefs.getString("app_theme", "dark") != null ? prefs.getString("app_theme", "dark") : "dark";
        // Domain and theme must be set before this call because it reads both to build the UI; the
        // prompt starts only after the content view exists.
        createThemedContainer();
        showBiometricPrompt();
    }

    private final void onAuthSuccess() {
        // Sets the verified state before the success broadcast goes out.
        this.api.setPinVerified(true);
        Intent broadcastIntent = new Intent(ACTION_AUTH_SUCCESS);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
        finish();
        // Removes the exit animation so the overlay vanishes at once; this call is skipped on API
        // 34 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(0, 0);
        }
    }

    private final void onAuthFailed() {
        // Mirrors the success path but sends ACTION_AUTH_CANCELLED and leaves the verified state
        // untouched.
        Intent broadcastIntent = new Intent(ACTION_AUTH_CANCELLED);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
        finish();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Holds no state; the marker constructor only forwards to the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
