package unnamed

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

import com.syvinix.app.MainActivity

// Dragging the sheet by its handle or title: it follows the finger down; released past a quarter of
// its height it hides, otherwise it springs back
class DragTouchListener(val activity: MainActivity, val sheet: View, val caseId: Int) : View.OnTouchListener {
    var startY = 0f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { startY = event.rawY; activity.dragOffset = 0f }
            MotionEvent.ACTION_MOVE -> {
                activity.dragOffset = (event.rawY - startY).coerceAtLeast(0f)
                sheet.translationY = activity.dragOffset
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (activity.dragOffset > sheet.height / 4f) activity.hideBottomSheet()
                else sheet.animate().translationY(0f).setDuration(200).start()
                activity.dragOffset = 0f
            }
        }
        return true
    }
}
