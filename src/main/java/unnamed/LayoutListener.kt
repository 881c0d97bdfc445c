package unnamed

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

import com.syvinix.app.MainActivity

import kotlin.jvm.internal.Ref

// The window draws behind the system bars, so it does not shrink for the keyboard: while the keyboard
// is open the root is padded by its height, so the focused field stays visible
class LayoutListener(val rootView: View, val keyboardOpen: Ref.BooleanRef, val activity: MainActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val visible = Rect()
        rootView.getWindowVisibleDisplayFrame(visible)
        val screenHeight = rootView.rootView.height
        val keyboardHeight = screenHeight - visible.bottom
        val open = keyboardHeight > screenHeight * 0.15
        if (open == keyboardOpen.element) return
        keyboardOpen.element = open
        rootView.setPadding(0, 0, 0, if (open) keyboardHeight else 0)
    }
}
