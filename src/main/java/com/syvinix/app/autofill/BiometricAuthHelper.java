package com.syvinix.app.autofill;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

import unnamed.Checks;
import unnamed.ConstructorMarker;
import unnamed.ErrorCallback;
import unnamed.ExecutorCompat;
import unnamed.HandlerExecutor;
import unnamed.SuccessCallback;

/**
 * Biometric authentication helper using AndroidX BiometricPrompt.
 */
public final class BiometricAuthHelper {

    public static final Companion Companion = new Companion(null);
    private static final String KEY_NAME = "syvinix_biometric_key";
    private final Context context;

    public static final class Companion {
        public Companion(ConstructorMarker constructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    public BiometricAuthHelper(Context context) {
        Checks.param(context, "context");
        this.context = context;
    }

    // BIOMETRIC_STRONG | DEVICE_CREDENTIAL, which Android 9 and 10 do not support: there
    // BIOMETRIC_WEAK | DEVICE_CREDENTIAL.
    public static int allowedAuthenticators() {
        return Build.VERSION.SDK_INT == 28 || Build.VERSION.SDK_INT == 29 ? 33023 : 32783;
    }

    public final boolean isBiometricAvailable() {
        BiometricManager biometricManager = BiometricManager.from(this.context);
        Checks.value(biometricManager, "from(...)");
        return biometricManager.canAuthenticate(allowedAuthenticators()) == 0;
    }

    public final void authenticate(FragmentActivity activity, SuccessCallback onSuccess, ErrorCallback onError) {
        Checks.param(activity, "activity");
        Checks.param(onSuccess, "onSuccess");
        Checks.param(onError, "onError");
        Context context = this.context;
        Executor executor = Build.VERSION.SDK_INT >= 28 ? ExecutorCompat.mainExecutor(context) : new HandlerExecutor(new Handler(context.getMainLooper()), 0);
        Checks.value(executor, "getMainExecutor(...)");
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int i, CharSequence errString) {
                Checks.param(errString, "errString");
                super.onAuthenticationError(i, errString);
                onError.invoke(errString.toString());
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                Checks.param(result, "result");
                super.onAuthenticationSucceeded(result);
                onSuccess.invoke();
            }

            @Override
            public void onAuthenticationFailed() {
                // A rejected attempt leaves the prompt open for another try; only an error ends it.
                super.onAuthenticationFailed();
            }
        });
        BiometricPrompt.PromptInfo promptInfoBuild = new BiometricPrompt.PromptInfo.Builder().setTitle("SyviNix Authentication").setSubtitle("Authenticate to access your passwords").setAllowedAuthenticators(allowedAuthenticators()).build();
        Checks.value(promptInfoBuild, "build(...)");
        biometricPrompt.authenticate(promptInfoBuild);
    }
}
