package unnamed

import com.syvinix.app.MainActivity

// A chunked transfer step failed: 0 finishing, 1 starting, 2 writing a chunk
class ErrorToastRunnable(val activity: MainActivity, val e: Exception, val caseId: Int) : Runnable {
    override fun run() {
        val step = when (caseId) { 0 -> "finish transfer"; 1 -> "start transfer"; else -> "write chunk" }
        activity.showToast("Failed to $step: ${e.message}")
    }
}
