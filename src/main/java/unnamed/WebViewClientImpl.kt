package unnamed

import android.webkit.WebView
import android.webkit.WebViewClient

import com.syvinix.app.MainActivity

// When a page finishes loading: hide the splash, then inject the bridge script
class WebViewClientImpl(val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        MainActivityRunnable(activity, 3).run()
        MainActivityRunnable(activity, 4).run()
    }
}
