// Start-up launcher (not a test of the app): the README's start command runs MainActivity as Android
// would, inside Robolectric, with the stand-ins of stubs/main (the vault server on 127.0.0.1 and the
// device keystore). It prints what the screen shows and writes screenshots to target/.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvinix.app.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        println("Vault server stand-in: " + VaultServer.start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show(activity, "After start", "target/start-1-splash.png")
        // The web page's part, played here: the page reports that it finished loading.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, activity.homeUrl)
        shadowOf(Looper.getMainLooper()).idle()
        show(activity, "After the page finished loading", "target/start-2-loaded.png")
        VaultServer.stop()
    }

    private fun show(activity: MainActivity, title: String, png: String) {
        println("== $title ==")
        println("WebView URL: " + shadowOf(activity.webView).lastLoadedUrl)
        println("Splash screen: " + if (activity.splashScreen?.visibility == View.VISIBLE) "shown" else "hidden")
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(png).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  text: " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
