/*
 * Runs one of five MainActivity tasks picked by caseId. It shows a themed permissions dialog when
 * the accessibility or autofill service is off and its prompt is not ignored, loads the home page
 * or reports a retry failure to the page depending on the network, cancels a transfer
 * notification, hides the splash screen, or injects the page integration script into the WebView.
 * Every case reads fields of the activity, and preferences, webView and splashScreen must already
 * be set, since a null there throws an uninitialized-property exception. The dialog case writes
 * its views and the dialog back onto the activity.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvinix.app.MainActivity;
import com.syvinix.app.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * caseId is fixed at construction, so one instance repeats the same task each time it runs.
 */
public final class MainActivityRunnable implements Runnable {
    public final int caseId;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int caseId) {
        this.caseId = caseId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int id = this.caseId;
        MainActivity mainActivity = this.activity;
        switch (id) {
            case 0:
                // preferences is read twice here, and each read throws, rather than falling back
                // to default flags, when the property was never set.
                SharedPreferences prefs = mainActivity.preferences;
                if (prefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("preferences");
                    throw null;
                }
                // Both ignore flags default to false when absent, so until the user ignores a
                // prompt, that prompt shows whenever its service is off.
                boolean ignoreAccessibility = prefs.getBoolean("ignore_accessibility_prompt", false);
                SharedPreferences prefs2 = mainActivity.preferences;
                if (prefs2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("preferences");
                    throw null;
                }
                boolean ignoreAutofill = prefs2.getBoolean("ignore_autofill_prompt", false);
                boolean isAccessibilityServiceEnabled = mainActivity.isAccessibilityServiceEnabled();
                boolean isAutofillServiceEnabled = mainActivity.isAutofillServiceEnabled();
                // Skips the dialog only if each service is either enabled or ignored. For example,
                // with accessibility on, autofill off and ignore_autofill_prompt false, the second
                // group is false, so the dialog is built.
                if ((isAccessibilityServiceEnabled || ignoreAccessibility) && (isAutofillServiceEnabled || ignoreAutofill)) {
                    return;
                }
                View inflate = mainActivity.getLayoutInflater().inflate(R.layout.permissions_prompt_dialog, null);
                // These four views are stored on the activity so that updateStatusDialog can reach
                // them, both below and after this method returns.
                mainActivity.dialogAccessibilityText = (TextView) inflate.findViewById(R.id.accessibilityStatusInDialog);
                mainActivity.dialogAccessibilityIcon = (ImageView) inflate.findViewById(R.id.accessibilityCheckIcon);
                mainActivity.dialogAutofillText = (TextView) inflate.findViewById(R.id.autofillStatusInDialog);
                mainActivity.dialogAutofillIcon = (ImageView) inflate.findViewById(R.id.autofillCheckIcon);
                // Colours come from the palette for the activity's current theme. The outer
                // container uses background, the services and buttons boxes use surface, the title
                // uses textPrimary, and the description and ignore button use textSecondary.
                ThemePalette colorsForTheme = ThemeColorsKt.themePalette(mainActivity.theme);
                int textColor = colorsForTheme.textSecondary;
                int surfaceColor = colorsForTheme.surface;
                LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.dialogMainContainer);
                // Each styling block is skipped when its view is absent from the layout, so a
                // missing id only loses that colouring.
                if (linearLayout != null) {
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(colorsForTheme.background);
                    // setCornerRadius takes pixels, so 16 here and 12 below are raw pixel radii
                    // that look smaller on denser screens.
                    gradientDrawable.setCornerRadius(16.0f);
                    linearLayout.setBackground(gradientDrawable);
                }
                LinearLayout linearLayout2 = (LinearLayout) inflate.findViewById(R.id.servicesContainer);
                if (linearLayout2 != null) {
                    GradientDrawable gradientDrawable2 = new GradientDrawable();
                    gradientDrawable2.setColor(surfaceColor);
                    gradientDrawable2.setCornerRadius(12.0f);
                    linearLayout2.setBackground(gradientDrawable2);
                }
                LinearLayout linearLayout3 = (LinearLayout) inflate.findViewById(R.id.buttonsContainer);
                if (linearLayout3 != null) {
                    GradientDrawable gradientDrawable3 = new GradientDrawable();
                    gradientDrawable3.setColor(surfaceColor);
                    gradientDrawable3.setCornerRadius(12.0f);
                    linearLayout3.setBackground(gradientDrawable3);
                }
                TextView textView = (TextView) inflate.findViewById(R.id.dialogTitle);
                if (textView != null) {
                    textView.setTextColor(colorsForTheme.textPrimary);
                }
                TextView textView2 = (TextView) inflate.findViewById(R.id.dialogDescription);
                if (textView2 != null) {
                    textView2.setTextColor(textColor);
                }
                // Row titles take their colours from the palette through a static helper on the
                // activity.
                MainActivity.applySectionTitleColor(inflate, R.id.accessibilityServiceRow, colorsForTheme);
                MainActivity.applySectionTitleColor(inflate, R.id.autofillServiceRow, colorsForTheme);
                Button button = (Button) inflate.findViewById(R.id.ignoreButton);
                if (button != null) {
                    button.setTextColor(textColor);
                }
                // Status is filled in with the same enabled flags that decided to show the dialog,
                // before the dialog is created.
                mainActivity.updateStatusDialog(isAccessibilityServiceEnabled, isAutofillServiceEnabled);
                // Created cancelable so the back key dismisses it; the instance is kept in
                // statusDialog and read back from that field below.
                mainActivity.statusDialog = new AlertDialog.Builder(mainActivity).setView(inflate).setCancelable(true).create();
                Dialog dialog = mainActivity.statusDialog;
                Window window2;
                // A transparent window lets the rounded container background show instead of the
                // default dialog frame. The next lines wire the two service rows and the ignore
                // button to MainActivityClickListener cases 3, 4 and 5.
                if (dialog != null && (window2 = dialog.getWindow()) != null) {
                    window2.setBackgroundDrawableResource(android.R.color.transparent);
                }
                ((LinearLayout) inflate.findViewById(R.id.accessibilityServiceRow)).setOnClickListener(new MainActivityClickListener(mainActivity, 3));
                ((LinearLayout) inflate.findViewById(R.id.autofillServiceRow)).setOnClickListener(new MainActivityClickListener(mainActivity, 4));
                ((Button) inflate.findViewById(R.id.ignoreButton)).setOnClickListener(new MainActivityClickListener(mainActivity, 5));
                Dialog dialog2 = mainActivity.statusDialog;
                // show() runs last, after the content, window and click handlers are set.
                if (dialog2 != null) {
                    dialog2.show();
                    return;
                }
                return;
            case 1:
                // When online, the home URL loads and is_first_launch is saved as false with
                // apply, which writes asynchronously. The flag is cleared only once a load starts,
                // so an offline run leaves it as it was.
                if (mainActivity.isNetworkAvailable()) {
                    WebView webView = mainActivity.webView;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    webView.loadUrl(mainActivity.homeUrl);
                    SharedPreferences sharedPreferences = mainActivity.preferences;
                    if (sharedPreferences != null) {
                        sharedPreferences.edit().putBoolean("is_first_launch", false).apply();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("preferences");
                        throw null;
                    }
                }
                // When offline, the page's own showRetryFailed function is called; the null
                // callback means its result is ignored.
                WebView webView2 = mainActivity.webView;
                if (webView2 != null) {
                    webView2.evaluateJavascript("showRetryFailed();", null);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
            case 2:
                // When no notification manager is set, only the toast appears. 1001 is the
                // notification id that is cancelled.
                NotificationManager notificationManager = mainActivity.notificationManager;
                if (notificationManager != null) {
                    notificationManager.cancel(1001);
                }
                mainActivity.showToast("Transfer cancelled");
                return;
            // Case 3 hides the splash screen; GONE also stops it taking layout space.
            case 3:
                View view = mainActivity.splashScreen;
                if (view != null) {
                    view.setVisibility(View.GONE);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("splashScreen");
                    throw null;
                }
            // The injected script patches the page in six steps. It drops the theme-color meta tag
            // so the page no longer sets the status bar colour, and adds 16px of top body padding.
            // It reports the stored theme now and on each later change through
            // AndroidInterface.onThemeChanged, catching same-page writes by wrapping
            // localStorage.setItem and other tabs through the storage event. It then syncs the
            // session and routes blob downloads to the Android side.
            default:
                // Session sync fetches the session endpoint at once and then every 300000 ms (five
                // minutes). It passes accessToken and user id to onSessionUpdate only when token,
                // user and id are all present. fetch is wrapped so that any response from a URL
                // containing the sign-out path also calls onLogout, and sync failures are
                // swallowed.
                WebView webView3 = mainActivity.webView;
                if (webView3 != null) {
                    // Blobs up to 52428800 bytes go as one base64 string to onBlobData. Larger
                    // ones go through startChunkedTransfer, then writeChunk per 1048576-byte slice
                    // with a rounded percent, 10 ms apart, then finishChunkedTransfer. For
                    // example, a 62914560-byte blob makes 60 chunks, and the first reports
                    // Math.round(1/60*100) = 2. A false from writeChunk or a read error cancels
                    // the transfer. Blob URLs are remembered when created, so an anchor click with
                    // a blob href and download attribute sends the stored blob, falling back to
                    // fetch and then XHR.
                    webView3.evaluateJavascript("(function() {\n    // 1. Remove web app theme-color meta so Android controls the status bar\n    var m = document.querySelector('meta[name=\"theme-color\"]');\n    if (m) m.remove();\n\n    // 2. Body padding fix for status bar overlap\n    var s = document.createElement('style');\n    s.innerHTML = 'body{padding-top:16px!important;padding-bottom:0!important}';\n    document.head.appendChild(s);\n\n    // 3. Read and report initial theme\n    try {\n        var t = localStorage.getItem('syvinix-theme');\n        if (t) window.AndroidInterface.onThemeChanged(t);\n    } catch(e) {}\n\n    // 4. Theme watcher \u2014 patch setItem for SAME-page changes,\n    //    plus storage event for CROSS-tab changes. Zero polling.\n    (function() {\n        var orig = localStorage.setItem.bind(localStorage);\n        localStorage.setItem = function(k, v) {\n            orig(k, v);\n            if (k === 'syvinix-theme') window.AndroidInterface.onThemeChanged(v || 'dark');\n        };\n        window.addEventListener('storage', function(e) {\n            if (e.key === 'syvinix-theme' && e.newValue)\n                window.AndroidInterface.onThemeChanged(e.newValue);\n        });\n    })();\n\n    // 5. Session sync\n    (function() {\n        function sync() {\n            fetch('/api/auth/session', { credentials: 'include' })\n                .then(function(r) { return r.json(); })\n                .then(function(s) {\n                    if (s && s.accessToken && s.user && s.user.id)\n                        window.AndroidInterface.onSessionUpdate(s.accessToken, s.user.id);\n                }).catch(function() {});\n        }\n        sync();\n        setInterval(sync, 300000);\n        var origFetch = window.fetch;\n        window.fetch = function(url, opts) {\n            return origFetch.apply(this, arguments).then(function(r) {\n                if (url && url.toString().includes('/api/auth/signout'))\n                    window.AndroidInterface.onLogout();\n                return r;\n            });\n        };\n    })();\n\n    // 6. Download interceptor\n    //    sendBlob / sendChunked are exposed as window._sendBlob so\n    //    handleBlobDownload() can reuse them without re-injecting any JS.\n    (function() {\n        var CHUNK     = 1048576;   // 1 MB\n        var THRESHOLD = 52428800;  // 50 MB\n\n        function sendBlob(blob, name, mime) {\n            if (blob.size > THRESHOLD) { sendChunked(blob, name, mime); return; }\n            var r = new FileReader();\n            r.onloadend = function() {\n                window.AndroidInterface.onBlobData(\n                    r.result.split(',')[1], name,\n                    mime || blob.type || 'application/octet-stream');\n            };\n            r.onerror = function() { window.AndroidInterface.onBlobError('Read failed'); };\n            r.readAsDataURL(blob);\n        }\n\n        function sendChunked(blob, name, mime) {\n            var total  = blob.size, offset = 0;\n            var type   = mime || blob.type || 'application/octet-stream';\n            if (!window.AndroidInterface.startChunkedTransfer(name, type, total)) {\n                window.AndroidInterface.onBlobError('Failed to start transfer');\n                return;\n            }\n            function next() {\n                if (offset >= total) { window.AndroidInterface.finishChunkedTransfer(); return; }\n                var end = Math.min(offset + CHUNK, total);\n                var r = new FileReader();\n                r.onloadend = function() {\n                    if (window.AndroidInterface.writeChunk(\n                            r.result.split(',')[1], Math.round(end / total * 100))) {\n                        offset = end;\n                        setTimeout(next, 10);\n                    } else { window.AndroidInterface.cancelChunkedTransfer(); }\n                };\n                r.onerror = function() { window.AndroidInterface.cancelChunkedTransfer(); };\n                r.readAsDataURL(blob.slice(offset, end));\n            }\n            next();\n        }\n\n        // Expose globally \u2014 handleBlobDownload calls window._sendBlob directly\n        window._sendBlob = sendBlob;\n\n        // Track all blob URLs at creation time\n        window._blobStore = {};\n        var origCreate = URL.createObjectURL;\n        URL.createObjectURL = function(blob) {\n            var url = origCreate.call(URL, blob);\n            window._blobStore[url] = blob;\n            return url;\n        };\n\n        // Intercept <a> clicks that target blob: URLs\n        var origCreateEl = document.createElement;\n        document.createElement = function(tag) {\n            var el = origCreateEl.call(document, tag);\n            if (tag.toLowerCase() === 'a') {\n                var orig = el.click;\n                el.click = function() {\n                    if (this.href && this.href.startsWith('blob:') && this.download) {\n                        var name = this.download || 'download', url = this.href;\n                        var stored = window._blobStore && window._blobStore[url];\n                        if (stored) { sendBlob(stored, name, ''); return; }\n                        fetch(url).then(function(r) { return r.blob(); })\n                            .then(function(b) { sendBlob(b, name, b.type); })\n                            .catch(function() {\n                                var x = new XMLHttpRequest();\n                                x.open('GET', url, true); x.responseType = 'blob';\n                                x.onload = function() {\n                                    if (x.status === 200)\n                                        sendBlob(x.response, name, x.response.type);\n                                    else window.AndroidInterface.onBlobError('Blob URL expired');\n                                };\n                                x.onerror = function() {\n                                    window.AndroidInterface.onBlobError('Blob URL expired');\n                                };\n                                x.send();\n                            });\n                        return;\n                    }\n                    orig.call(this);\n                };\n            }\n            return el;\n        };\n    })();\n})();", null);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
        }
    }
}
