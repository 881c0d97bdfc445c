package unnamed

import android.view.View

import com.syvinix.app.MainActivity

// End of the sheet's hide animation: the container is gone and the sheet counts as hidden
class HideAnimationEnd(val container: View, val activity: MainActivity, val caseId: Int) : Runnable {
    override fun run() {
        container.visibility = View.GONE
        activity.sheetVisible = false
    }
}
