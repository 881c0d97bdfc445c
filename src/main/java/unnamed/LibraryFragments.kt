package unnamed

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.ListView

// Compile-only fragments of the library types that ActionClickListener, GeneratorIterator,
// MenuListPopup, OnBackPressedRegistration and ShapeDrawableState name. No job of the app uses them, so each holds only the members those files use.

// ActionClickListener
interface ClickTarget {
    fun onClicked()
}

class DialogButtonController {
    @JvmField var dialog: Any? = null
    @JvmField var handler: Handler? = null
    @JvmField var positiveButton: View? = null
    @JvmField var positiveMessage: Message? = null
}

class TwoStateToggle {
    @JvmField var state = 0

    fun setState(value: Int) {
        state = value
    }
}

// GeneratorIterator
interface GeneratorSequence<T : Any> {
    fun getInitialValue(): T?
    fun getNextValue(value: T): T?
}

// MenuListPopup
abstract class BaseListPopup(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
    abstract fun createPopupWindow(context: Context, hijackFocus: Boolean): PopupListView
}

open class PopupListView(context: Context) : ListView(context)

class HoverListView(context: Context, hijackFocus: Boolean) : PopupListView(context) {
    var hoverListener: MenuHoverListener? = null
}

interface MenuHoverListener {
    fun onItemHoverEnter(menu: MenuModel, menuItem: MenuItem)
    fun onItemHoverExit(menu: MenuModel, menuItem: ExpandableMenuItem)
}

interface MenuHoverDelegate {
    fun onItemHoverEnter(menu: MenuModel, menuItem: MenuItem)
    fun onItemHoverExit(menu: MenuModel, menuItem: ExpandableMenuItem)
}

interface MenuModel

interface ExpandableMenuItem

// OnBackPressedRegistration
interface BackCallback {
    fun isEnabled(): Boolean
    fun handleOnBackCancelled()
}

interface NavigationInfo

class CallbackRegistry(@JvmField val dispatcher: NavigationDispatcher) {
    @JvmField var enabled = true
    @JvmField val callbacks = mutableListOf<OnBackPressedRegistration>()
}

abstract class NavigationDispatcher {
    @JvmField var inProgressCallback: OnBackPressedRegistration? = null
    @JvmField var progressDirection = 0
    @JvmField var inProgressEvent: Any? = null
    @JvmField val activeCallbacks = mutableListOf<OnBackPressedRegistration>()
    @JvmField val pendingCallbacks = mutableListOf<OnBackPressedRegistration>()

    abstract fun updateEnabledState()
}

// ShapeDrawableState
interface ShapeModel

interface OverlayProvider

class StateShapeDrawable(@JvmField val drawableState: ShapeDrawableState) : GradientDrawable() {
    @JvmField var dirty = false
}
