package unnamed

import android.view.View

import com.syvinix.app.MainActivity

// Shows the top shadow only while the page is scrolled down
class ScrollListener(val activity: MainActivity) : View.OnScrollChangeListener {
    override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        activity.shadowView.visibility = if (scrollY > 0) View.VISIBLE else View.GONE
    }
}
