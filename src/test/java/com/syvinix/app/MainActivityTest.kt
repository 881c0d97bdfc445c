package com.syvinix.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    private fun online(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        println("active=" + cm.activeNetwork + " caps=" + cm.activeNetwork?.let { cm.getNetworkCapabilities(it) })
    }

    @Test fun smoke() {
        online(true)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("url=" + shadowOf(a.webView).lastLoadedUrl + " data=" + shadowOf(a.webView).lastLoadDataWithBaseURL?.data?.take(60))
        assertEquals(View.VISIBLE, a.splashScreen!!.visibility)
    }
}
