package unnamed

import com.syvinix.app.MainActivity

// 0: a chunked transfer of file `text` started; 1: show the error `text`;
// 2: the page switched to theme `text`: keep it and recolour the bars and the splash
class ToastRunnable(val activity: MainActivity, val text: String, val caseId: Int) : Runnable {
    override fun run() {
        when (caseId) {
            0 -> {
                activity.showDownloadProgressNotification(0, text)
                activity.showToast("Downloading $text")
            }
            1 -> activity.showToast(text)
            else -> {
                activity.theme = text
                activity.preferences.edit().putString("app_theme", text).apply()
                val color = ThemeColorsKt.systemBarColor(text)
                activity.window.statusBarColor = color
                activity.window.navigationBarColor = color
                val isLight = text.equals("light", ignoreCase = true)
                activity.insetsController.setAppearanceLightStatusBars(isLight)
                activity.insetsController.setAppearanceLightNavigationBars(isLight)
                activity.splashScreen?.setBackgroundColor(color)
            }
        }
    }
}
