package unnamed

import android.graphics.Color

// The app themes' colours (dark, dark-grey, dark-rust, dark-aurora, light)
object ThemeColorsKt {
    private const val WHITE_BORDER = (0x30 shl 24) or 0xFFFFFF

    /** Unknown theme names get the default (dark) palette. */
    @JvmStatic
    fun themePalette(theme: String): ThemePalette = when (theme.lowercase()) {
        "dark-grey" -> ThemePalette(Color.parseColor("#e5e7eb"), Color.parseColor("#c0c4cc"), Color.parseColor("#6ee0f6"),
            Color.parseColor("#F20c0d0e"), Color.parseColor("#1a1b1d"), WHITE_BORDER)
        "dark-rust" -> ThemePalette(Color.parseColor("#fdf7ee"), Color.parseColor("#b6a793"), Color.parseColor("#e9652b"),
            Color.parseColor("#F2080707"), Color.parseColor("#121212"), WHITE_BORDER)
        "dark-aurora" -> ThemePalette(Color.parseColor("#e4e0ff"), Color.parseColor("#cfc3e9"), Color.parseColor("#9e67ff"),
            Color.parseColor("#F2100d18"), Color.parseColor("#140f1d"), WHITE_BORDER)
        "light" -> ThemePalette(Color.parseColor("#171f2c"), Color.parseColor("#4B5563"), Color.parseColor("#3b82f6"),
            Color.parseColor("#F2FFFFFF"), Color.parseColor("#ebecee"), Color.parseColor("#80000000"))
        else -> ThemePalette(Color.parseColor("#f0f0f0"), Color.parseColor("#b8b8b8"), Color.parseColor("#00eaff"),
            Color.parseColor("#F20b0e10"), Color.parseColor("#0e1214"), WHITE_BORDER)
    }

    /** The opaque theme background, for the status and navigation bars and the splash. */
    @JvmStatic
    fun systemBarColor(theme: String): Int = themePalette(theme).background or (0xFF shl 24)
}
