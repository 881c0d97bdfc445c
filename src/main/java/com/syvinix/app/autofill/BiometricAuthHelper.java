/*
 * Checks whether the device can authenticate with an allowed set of authenticators, and shows an
 * AndroidX BiometricPrompt that reports its outcome through Kotlin function callbacks.
 * allowedAuthenticators picks the authenticator flags from the running Android version. Both
 * isBiometricAvailable and authenticate use it, so the availability check and the prompt ask for
 * the same set. authenticate builds a prompt bound to the given activity and delivers its
 * callbacks on the main thread. It invokes onSuccess when authentication succeeds, or onError with
 * the system's message when the prompt ends with an error.
 */
package com.syvinix.app.autofill;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.os.ExecutorCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Biometric authentication helper using AndroidX BiometricPrompt.
 */
public final class BiometricAuthHelper {

    public static final Companion Companion = new Companion(null);
    private static final String KEY_NAME = "syvinix_biometric_key";
    private final Context context;

    public static final class Companion {
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * The context is kept for the helper's lifetime. It is used both to look up BiometricManager
     * and to obtain the main-thread executor.
     */
    public BiometricAuthHelper(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    // BIOMETRIC_STRONG | DEVICE_CREDENTIAL, which Android 9 and 10 do not support: there
    // BIOMETRIC_WEAK | DEVICE_CREDENTIAL.
    public static int allowedAuthenticators() {
        // These are exact equality checks, so only API 28 and 29 get BIOMETRIC_WEAK; API 27 and
        // below, and API 30 and above, get BIOMETRIC_STRONG.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                ? BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL
                : BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }

    public final boolean isBiometricAvailable() {
        BiometricManager biometricManager = BiometricManager.from(this.context);
        Intrinsics.checkNotNullExpressionValue(biometricManager, "from(...)");
        // Any status other than BIOMETRIC_SUCCESS, such as missing hardware or nothing enrolled,
        // yields false.
        return biometricManager.canAuthenticate(allowedAuthenticators()) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * No availability check happens here; the prompt is shown with whatever allowedAuthenticators
     * returns.
     */
    public final void authenticate(FragmentActivity activity, Function0<Unit> onSuccess, Function1<? super String, Unit> onError) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onError, "onError");
        Context context = this.context;
        // Both branches run callbacks on the main thread: API 28 and up use the context's main
        // executor, and older versions wrap a Handler on the main looper.
        Executor executor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? ContextCompat.getMainExecutor(context) : ExecutorCompat.create(new Handler(context.getMainLooper()));
        Intrinsics.checkNotNullExpressionValue(executor, "getMainExecutor(...)");
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int i, CharSequence errString) {
                Intrinsics.checkNotNullParameter(errString, "errString");
                super.onAuthenticationError(i, errString);
                // Only the message text is passed on; the integer error code i is dropped, so
                // onError receives just a String.
                onError.invoke(errString.toString());
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                Intrinsics.checkNotNullParameter(result, "result");
                super.onAuthenticationSucceeded(result);
                onSuccess.invoke();
            }

            @Override
            public void onAuthenticationFailed() {
                // A rejected attempt leaves the prompt open for another try; only an error ends it.
                super.onAuthenticationFailed();
            }
        });
        // No negative button text is set because DEVICE_CREDENTIAL is always among the allowed
        // authenticators, and the AndroidX builder rejects a negative button combined with device
        // credential.
        BiometricPrompt.PromptInfo promptInfoBuild = new BiometricPrompt.PromptInfo.Builder().setTitle("SyviNix Authentication").setSubtitle("Authenticate to access your passwords").setAllowedAuthenticators(allowedAuthenticators()).build();
        Intrinsics.checkNotNullExpressionValue(promptInfoBuild, "build(...)");
        biometricPrompt.authenticate(promptInfoBuild);
    }
}
