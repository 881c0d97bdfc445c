package unnamed

import android.view.View

// A click listener running the given action
class ClickListenerWrapper(val action: () -> Unit, val caseId: Int) : View.OnClickListener {
    override fun onClick(v: View?) = action()
}
