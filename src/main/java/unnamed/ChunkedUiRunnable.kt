package unnamed

import com.syvinix.app.MainActivity

// 0: the chunked transfer finished: completion notification (the bridge's file, read now because the
// bridge clears it right after); 1: ask for storage access
class ChunkedUiRunnable(bridge: MainActivity.JsBridge, val activity: MainActivity, val caseId: Int) : Runnable {
    val fileName = bridge.chunkFileName ?: "download"
    val uri = bridge.chunkPendingUri
    val mimeType = bridge.chunkMimeType ?: "application/octet-stream"

    override fun run() {
        if (caseId == 0) activity.showDownloadCompleteNotification(fileName, uri, mimeType)
        else activity.requestStoragePermissions(102)
    }
}
