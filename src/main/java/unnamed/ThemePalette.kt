package unnamed

import android.graphics.Color

/** The colours of one app theme, as DeviceAuthActivity and AutofillBottomSheetActivity spell them out. */
class ThemePalette(
    @JvmField val textPrimary: Int,
    @JvmField val textSecondary: Int,
    @JvmField val accent: Int,
    @JvmField val background: Int,
    @JvmField val surface: Int,
    @JvmField val border: Int,
    @JvmField val error: Int = Color.parseColor("#FB5B53"),
    @JvmField val success: Int = Color.parseColor("#4CAF50")
)
