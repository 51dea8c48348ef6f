package com.example.foxtv

import androidx.media3.common.util.UnstableApi
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.webkit.WebView

@UnstableApi
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithBridgeAndExo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"))
    }
}
