package unnamed

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.syvinix.app.MainActivity
import com.syvinix.app.SaveFailedCoroutine

import java.io.File
import java.io.IOException

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Writes the bytes to Downloads (MediaStore on Android 10+, else the Downloads folder), then the
// completion notification and a toast on the main thread; a failure is reported there instead
class SaveFileCoroutine(val activity: MainActivity, val bytes: ByteArray, val fileName: String, val mimeType: String, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val uri: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, activity.appendTimestamp(fileName))
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType.ifEmpty { "application/octet-stream" })
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                uri = activity.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IOException("Could not create the file")
                (activity.contentResolver.openOutputStream(uri) ?: throw IOException("Could not open the file")).use { it.write(bytes) }
                activity.contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } else {
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!downloadsDir.exists()) downloadsDir.mkdirs()
                val file = File(downloadsDir, activity.uniqueFileName(fileName, downloadsDir))
                if (!file.canonicalPath.startsWith(downloadsDir.canonicalPath + File.separator)) {
                    throw IllegalArgumentException("Invalid file name")
                }
                file.writeBytes(bytes)
                uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            }
            scope.launch(Dispatchers.Main) {
                activity.showDownloadCompleteNotification(fileName, uri, mimeType)
                activity.showToast("Saved to Downloads: $fileName")
            }
        } catch (e: Exception) {
            scope.launch(Dispatchers.Main, block = SaveFailedCoroutine(activity, e, null) as suspend CoroutineScope.() -> Unit)
        }
    }
}
