package unnamed;

import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

/**
 * Window and lifecycle helpers; an instance is the bar appearance half of an InsetsController.
 */
public final class WindowHelper {
    private final WindowInsetsControllerCompat controller;

    public WindowHelper(WindowInsetsControllerCompat controller) {
        this.controller = controller;
    }

    public final void setAppearanceLightStatusBars(boolean isLight) {
        this.controller.setAppearanceLightStatusBars(isLight);
    }

    public final void setAppearanceLightNavigationBars(boolean isLight) {
        this.controller.setAppearanceLightNavigationBars(isLight);
    }

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
    }

    public static LifecycleCoroutineScope lifecycleScope(LifecycleOwner owner) {
        return LifecycleOwnerKt.getLifecycleScope(owner);
    }
}
