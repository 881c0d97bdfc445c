package unnamed

import com.syvinix.app.MainActivity

// Progress notification for the file the bridge is writing
class ChunkWriteRunnable(bridge: MainActivity.JsBridge, val activity: MainActivity, val progress: Int) : Runnable {
    val fileName = bridge.chunkFileName ?: "download"

    override fun run() = activity.showDownloadProgressNotification(progress, fileName)
}
