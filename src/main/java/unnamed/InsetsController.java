package unnamed;

import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

/**
 * The window's insets controller; impl sets the light or dark look of the system bars.
 */
public final class InsetsController {
    public final WindowHelper impl;

    public InsetsController(Window window, View view) {
        this.impl = new WindowHelper(new WindowInsetsControllerCompat(window, view));
    }
}
