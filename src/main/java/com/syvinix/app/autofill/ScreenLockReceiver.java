/*
 * Reacts to screen-off broadcasts by clearing the app's unlocked state through a lazily created
 * SyviNixApi. It resets PIN verification, clears the derived key and invalidates the cache, in
 * that order.
 */
package com.syvinix.app.autofill;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvinix.app.api.SyviNixApi;

import kotlin.jvm.internal.Intrinsics;

/**
 * Intercepts screen-off events and clears PIN verification state, the derived key and the cache.
 */
public final class ScreenLockReceiver extends BroadcastReceiver {
    /**
     * Created on the first screen-off broadcast and reused for later broadcasts delivered to this
     * receiver instance.
     */
    private SyviNixApi api;

    private final SyviNixApi getApi(Context context) {
        SyviNixApi syviNixApi = this.api;
        if (syviNixApi == null) {
            // The application context is used so the api is not built on the short-lived receiver
            // context.
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            syviNixApi = new SyviNixApi(applicationContext);
            this.api = syviNixApi;
        }
        return syviNixApi;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        // Any other action, or an intent with no action, is ignored.
        if (action != null && action.equals("android.intent.action.SCREEN_OFF")) {
            SyviNixApi api = getApi(context);
            api.resetPinVerification();
            api.clearDerivedKey();
            api.invalidateCache();
        }
    }
}
