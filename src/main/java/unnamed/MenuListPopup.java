/*
 * A list popup whose list view reports item hover enter and exit back to the popup, which forwards
 * them to an optional menuCallback. It also looks up PopupWindow.setTouchModal by reflection once,
 * at class load, on API 28 and lower.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

public final class MenuListPopup extends BaseListPopup implements MenuHoverListener {
    /**
     * Null above API 28 or when the lookup finds no such method, so any use must check for null
     * first.
     */
    public static final Method setTouchModalMethod;
    public MenuHoverDelegate menuCallback;

    static {
        Method method = null;
        try {
            // Above P the lookup is not attempted and the field stays null.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                method = PopupWindow.class.getDeclaredMethod("setTouchModal", Boolean.TYPE);
            }
        } catch (NoSuchMethodException unused) {
        }
        setTouchModalMethod = method;
    }

    @Override // unnamed.BaseListPopup
    public final PopupListView createPopupWindow(Context context, boolean hijackFocus) {
        // hijackFocus passes through to the list view, and registering this popup as the hover
        // listener is what routes hover events into the two methods below.
        HoverListView listView = new HoverListView(context, hijackFocus);
        listView.setHoverListener(this);
        return listView;
    }

    @Override // unnamed.MenuHoverListener
    public final void onItemHoverEnter(MenuModel menu, MenuItem menuItem) {
        // Hover events are dropped while no callback is set.
        MenuHoverDelegate callback = this.menuCallback;
        if (callback != null) {
            callback.onItemHoverEnter(menu, menuItem);
        }
    }

    @Override // unnamed.MenuHoverListener
    public final void onItemHoverExit(MenuModel menu, ExpandableMenuItem menuItem) {
        MenuHoverDelegate callback = this.menuCallback;
        if (callback != null) {
            callback.onItemHoverExit(menu, menuItem);
        }
    }

    public MenuListPopup(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }
}
