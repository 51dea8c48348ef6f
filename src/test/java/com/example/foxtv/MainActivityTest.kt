/*
 * Checks MainActivity through the bridge object it registered as "Android". The tests cover the
 * start-up state, video window placement for each player, page-coordinate scaling, player
 * switching, saved settings and preferences, Back routing, closing and the device ID. Each test
 * gets its own Page, so a new activity and cleared script and key records. Bridge calls are
 * followed by page.run so the main looper carries out their work before the assertions.
 */
package com.example.foxtv

import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity's jobs, through the bridge object that it registered in its WebView. */
@UnstableApi
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    private val page = Page()
    private val activity = page.activity
    private val webView = activity.findViewById<WebView>(R.id.web_view)!!
    private val playerView = activity.findViewById<PlayerView>(R.id.player_view)!!

    @Test
    fun startsWithPageBridgeAndExo() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(activity.getString(R.string.portal_url), shadowOf(webView).lastLoadedUrl)
        assertEquals("EXO", activity.currentPlayerType)
        // A player set on the PlayerView shows the EXO wrapper attached itself during onCreate.
        assertNotNull(playerView.player)
        // The EXO wrapper's aspect list names ExoPlayer resize modes, while the VLC one checked
        // later holds ratios such as 16:9.
        assertTrue(page.bridge.getAspectModeList()!!.contains("RESIZE_MODE_FIT"))
    }

    @Test
    fun placesTheVideoWindowOfEachPlayer() {
        page.bridge.setVideoWinPosSize(100, 50, 200, 120)
        // Page.bounds gives the visibility word, then screen x,y and width x height.
        assertEquals("VISIBLE [100,50 200x120]", page.bounds(R.id.player_view))
        page.bridge.switchFullScr(1)
        // Full screen fills the activity's content area, 320x470 in this configuration.
        assertEquals("VISIBLE [0,0 320x470]", page.bounds(R.id.player_view))
        page.bridge.switchFullScr(0)
        // Leaving full screen brings back the window stored by the earlier setVideoWinPosSize.
        assertEquals("VISIBLE [100,50 200x120]", page.bounds(R.id.player_view))

        page.bridge.switchPlayer("VLC")
        // Lets the switch run before a new window is set, so the window lands on the VLC layout.
        page.run(100)
        page.bridge.setVideoWinPosSize(10, 20, 160, 90)
        assertEquals("VISIBLE [10,20 160x90]", page.bounds(R.id.vlc_video_layout))
        // Only the visibility word is compared for the hidden PlayerView.
        assertEquals("GONE", page.bounds(R.id.player_view).substringBefore(' '))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun scalesPageCoordinatesToWebViewPixels() {
        page.bridge.setVideoWinPosAcWeb(10, 20, 100, 50)
        assertEquals("VISIBLE [20,40 200x100]", page.bounds(R.id.player_view))
    }

    @Test
    fun switchesPlayerAndHandsItToTheBridge() {
        page.bridge.switchPlayer("VLC")
        page.run(100)
        assertEquals("VLC", activity.currentPlayerType)
        // Null here shows the switch released the EXO wrapper's hold on the PlayerView.
        assertNull(playerView.player) // the EXO player was released
        assertTrue(page.bridge.getAspectModeList()!!.contains("16:9"))
        assertEquals(View.GONE, playerView.visibility)

        page.bridge.switchPlayer("EXO")
        page.run(100)
        assertEquals("EXO", activity.currentPlayerType)
        assertNotNull(playerView.player)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vlc_video_layout)!!.visibility)
    }

    @Test
    fun keepsPlayerSettingsWhereTheBridgeReadsThem() {
        // Nothing saved: the defaults are the values that vlcOptions starts with.
        assertEquals("auto", activity.getVlcDeinterlaceFiltr())
        // The bridge answers "" when nothing is saved, while the activity itself falls back to the
        // bundled defaults.
        assertEquals("", page.bridge.getAndroPlSettings())

        val json = """{"vlcDeinterlace":{"val":"no"},"vlcAFFilter":{"val":"3"},"vlcAVCodec":{"val":"0"},""" +
            """"vlcVOut":{"val":"0"},"buffLength":{"val":"2000"}}"""
        page.bridge.saveAndroPlSettings(json)
        page.run(50)
        assertEquals(json, page.bridge.getAndroPlSettings())
        assertEquals("no", activity.getVlcDeinterlaceFiltr())
    }

    @Test
    fun keepsPreferences() {
        page.bridge.setPreference("volume", "7")
        page.run(50)
        assertEquals("7", page.bridge.getPreference("volume"))
        // A preference that was never set reads back as "" rather than null.
        assertEquals("", page.bridge.getPreference("absent"))
        assertEquals("7", JSONObject(page.bridge.getAllPreferences()!!).getString("volume"))
    }

    @Test
    fun backGoesToThePageOnlyWhenItAsks() {
        page.bridge.enableWebBackHandling(1)
        page.run(50)
        page.back()
        // Both the down and the up event reach the page, and the activity does not finish.
        assertEquals(listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK), RecordingWebView.keys)
        assertFalse(activity.isFinishing)

        page.bridge.enableWebBackHandling(0)
        page.run(50)
        page.back()
        // With page handling off, Back goes to Activity's default handling, which finishes the
        // activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeAppReleasesThePlayerAndFinishes() {
        page.bridge.closeApp()
        page.run(50)
        assertNull(playerView.player)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun audioDaidIsTheDevicesAndroidId() {
        val id = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        // Page.init stores a random 16-hex-digit ID, so it is never empty here.
        assertTrue(id.isNotEmpty())
        assertEquals(id, page.bridge.getAudioDAID())
    }
}
