/*
 * Handles the page's file input. The page's callback is always kept on the activity first. On
 * Android 9 and below without read-storage access, the chooser params are also kept on the
 * activity and storage permission is requested with code 104. Otherwise the chooser opens at once.
 */
package unnamed

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.content.ContextCompat

import com.syvinix.app.MainActivity

// The page's file input: keeps the callback, then opens the chooser (below Android 10 after storage access)
class WebChromeClientImpl(val activity: MainActivity) : WebChromeClient() {
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        activity.filePathCallback = filePathCallback
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.pendingFileChooserParams = fileChooserParams
            activity.requestStoragePermissions(104)
        } else {
            activity.openFileChooser(fileChooserParams)
        }
        // Returning true tells WebView that the app handles this request and will answer through
        // the kept callback.
        return true
    }
}
