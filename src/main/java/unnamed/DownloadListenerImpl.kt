package unnamed

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.webkit.DownloadListener
import android.webkit.URLUtil

import androidx.core.content.ContextCompat

import com.syvinix.app.MainActivity

import org.json.JSONObject

// Downloads started by the page: blob: URLs go back to the page's sender, data: URLs are saved here,
// the rest go to the DownloadManager (below Android 10 after storage access)
class DownloadListenerImpl(val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val mimeType = mimetype ?: ""
        val granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (url.startsWith("blob:")) {
            val u = JSONObject.quote(url); val n = JSONObject.quote(fileName); val m = JSONObject.quote(mimeType)
            activity.webView.evaluateJavascript(
                "fetch($u).then(function(r) { return r.blob(); })" +
                    ".then(function(b) { window._sendBlob(b, $n, $m); })" +
                    ".catch(function() { window.AndroidInterface.onBlobError('Blob URL expired'); });", null)
        } else if (url.startsWith("data:")) {
            val header = url.substringBefore(',')
            val payload = url.substringAfter(',')
            val bytes = if (header.endsWith(";base64")) Base64.decode(payload, Base64.DEFAULT) else Uri.decode(payload).toByteArray()
            val type = header.removePrefix("data:").substringBefore(';').ifEmpty { mimeType.ifEmpty { "application/octet-stream" } }
            if (granted) {
                activity.saveFile(fileName, bytes, type)
            } else {
                activity.pendingFileBytes = bytes
                activity.pendingFileName = fileName
                activity.pendingFileMimeType = type
                activity.requestStoragePermissions(102)
            }
        } else if (granted) {
            activity.startDownloadManager(url, userAgent ?: "", fileName, mimeType.ifEmpty { "*/*" })
        } else {
            activity.pendingDownloadUrl = url
            activity.pendingDownloadUserAgent = userAgent
            activity.pendingDownloadFileName = fileName
            activity.pendingDownloadMimeType = mimetype
            activity.requestStoragePermissions(103)
        }
    }
}
