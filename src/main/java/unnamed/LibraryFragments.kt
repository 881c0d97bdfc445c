package unnamed

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.ListView

// Compile-only fragments of the library types that ActionClickListener, CallbackDispatcher,
// GeneratorIterator, MenuListPopup, NavigationEventHistory, OnBackPressedRegistration and
// ShapeDrawableState name. No job of the app uses them, so each holds only the members those files use.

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

// CallbackDispatcher
interface UnaryFunction {
    fun invoke(obj: Any?): Any?
}

interface NoArgFunction {
    fun invoke(): Any?
}

abstract class BaseCollection<E> : java.util.AbstractCollection<E>()

// GeneratorIterator: b() gives the first value, c(value) the one after value
interface GeneratorSequence<T : Any> {
    fun b(): T?
    fun c(value: T): T?
}

// MenuListPopup
abstract class BaseListPopup(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
    abstract fun createPopupWindow(context: Context, z: Boolean): PopupListView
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

// NavigationEventHistory
class IntStepRange(val first: Int, val last: Int, val step: Int) {
    override fun toString() = if (step == 1) "$first..$last" else "$first..$last step $step"
}

object EmptyList : AbstractList<Nothing>(), RandomAccess {
    override val size: Int get() = 0

    override fun get(index: Int): Nothing = throw IndexOutOfBoundsException("Empty list doesn't contain element at index $index.")
}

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
