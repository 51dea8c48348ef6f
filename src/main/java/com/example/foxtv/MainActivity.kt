/*
 * Shows a page in a WebView with a transparent background so that a video view can show through
 * it, and lets that page drive playback through a bridge object. onCreate builds the EXO wrapper
 * and the bridge. switchPlayer later releases the wrapper and swaps in a VLC or a new EXO wrapper,
 * handing it to the bridge. Every window and full-screen call from the page ends in
 * placeVideoView, which lays out whichever view currentPlayerType selects, so the stored window
 * and full-screen flag carry over a switch. Player settings are one JSON string in shared
 * preferences, with a raw resource as the default.
 */
package com.example.foxtv

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import org.json.JSONObject
import org.videolan.libvlc.util.VLCVideoLayout

@UnstableApi
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var playerView: PlayerView
    private lateinit var vlcVideoLayout: VLCVideoLayout
    private lateinit var player: DmPlayerWrapper
    private lateinit var webAppInterface: WebAppInterface

    // "EXO" или "VLC": плеер, который сейчас в работе
    var currentPlayerType = "EXO"
        private set
    private var fullscreen = false
    // Окно видео в пикселях экрана; null - окно не задано, видео на весь экран
    private var videoWindow: Rect? = null
    private var webBackHandling = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById<WebView>(R.id.web_view)!!
        playerView = findViewById<PlayerView>(R.id.player_view)!!
        vlcVideoLayout = findViewById<VLCVideoLayout>(R.id.vlc_video_layout)!!

        // Прозрачный фон: видео видно там, где страница оставляет для него место
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.javaScriptEnabled = true

        // The EXO wrapper is built first, matching the initial "EXO" in currentPlayerType. The
        // bridge comes after it because it takes the wrapper.
        player = DmExoPlayerEx(this, playerView, webView)
        webAppInterface = WebAppInterface(this, player, webView)
        // "Android" is the name under which the page's scripts reach the bridge object.
        webView.addJavascriptInterface(webAppInterface, "Android")
        webView.loadUrl(getString(R.string.portal_url))
    }

    /**
     * Chooses by currentPlayerType, so switchPlayer must set that field before it re-applies the
     * layout.
     */
    private fun currentVideoView(): View = if (currentPlayerType == "VLC") vlcVideoLayout else playerView

    fun setVideoWinPosSize(x: Int, y: Int, width: Int, height: Int) {
        // Stores the window as edges: (100, 50, 200, 120) becomes left 100, top 50, right 300,
        // bottom 170.
        videoWindow = Rect(x, y, x + width, y + height)
        fullscreen = false
        applyWindowMode()
    }

    // Координаты страницы (CSS-пиксели) переводятся в пиксели WebView
    fun setVideoWinPosAcWeb(webX: Int, webY: Int, webWidth: Int, webHeight: Int) {
        // With density 2.0, page values (10, 20, 100, 50) become 20, 40, 200 and 100 pixels, then
        // shift by the WebView's own left and top.
        val scale = resources.displayMetrics.density
        setVideoWinPosSize(
            webView.left + Math.round(webX * scale),
            webView.top + Math.round(webY * scale),
            Math.round(webWidth * scale),
            Math.round(webHeight * scale)
        )
    }

    fun switchFullscreen(on: Boolean) {
        fullscreen = on
        if (on) applyFullScreenMode() else applyWindowMode()
    }

    fun isFullscreen(): Boolean = fullscreen

    fun applyFullScreenMode() {
        placeVideoView(null)
    }

    fun applyWindowMode() {
        placeVideoView(videoWindow)
    }

    // window == null: вид растягивается на весь экран
    private fun placeVideoView(window: Rect?) {
        val view = currentVideoView()
        val params = view.layoutParams as ConstraintLayout.LayoutParams
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        // With a window, the end and bottom constraints are unset, so only the start/top margins
        // and the explicit size place the view.
        params.endToEnd = if (window == null) ConstraintLayout.LayoutParams.PARENT_ID else ConstraintLayout.LayoutParams.UNSET
        params.bottomToBottom = if (window == null) ConstraintLayout.LayoutParams.PARENT_ID else ConstraintLayout.LayoutParams.UNSET
        // In ConstraintLayout a size of 0 means match constraints, so with window null the view
        // fills the parent between all four constraints.
        params.width = window?.width() ?: 0
        params.height = window?.height() ?: 0
        params.leftMargin = window?.left ?: 0
        params.topMargin = window?.top ?: 0
        view.layoutParams = params
    }

    /**
     * recreate: make the player anew even when that type is already in use (new settings).
     */
    fun switchPlayer(playerType: String, recreate: Boolean) {
        // Any type other than "VLC" is treated as "EXO".
        val vlc = playerType == "VLC"
        val type = if (vlc) "VLC" else "EXO"
        if (type == currentPlayerType && !recreate) return
        // The old wrapper is released before the new one is created.
        player.release()
        currentPlayerType = type
        player = if (vlc) {
            DmVlcPlayerEx(this, vlcVideoLayout, webView)
        } else {
            DmExoPlayerEx(this, playerView, webView)
        }
        webAppInterface.updatePlayerWrapper(player)
        playerView.visibility = if (vlc) View.GONE else View.VISIBLE
        vlcVideoLayout.visibility = if (vlc) View.VISIBLE else View.GONE
        // Re-applies the stored mode to the view now shown; the other view keeps its old layout
        // params but is GONE.
        if (fullscreen) applyFullScreenMode() else applyWindowMode()
    }

    fun aplyAndroPlSettings(valStr: String) {
        // apply() changes the in-memory preferences at once and writes to disk in the background,
        // so getAndroPlSettings sees the new string straight away.
        getSharedPreferences("app_preferences", MODE_PRIVATE).edit()
            .putString("androPlSettings", valStr)
            .apply()
        // DmVlcPlayerEx читает настройки только при создании LibVLC
        if (currentPlayerType == "VLC") switchPlayer("VLC", true)
    }

    fun getAndroPlSettings(): JSONObject {
        val saved = getSharedPreferences("app_preferences", MODE_PRIVATE).getString("androPlSettings", null)
        // With nothing saved, the bundled defaults are read and parsed on every call; a saved
        // string that is not valid JSON makes JSONObject throw.
        return JSONObject(saved ?: resources.openRawResource(R.raw.andro_pl_settings).bufferedReader().use { it.readText() })
    }

    /**
     * Throws JSONException if the settings lack vlcDeinterlace or its val.
     */
    fun getVlcDeinterlaceFiltr(): String =
        getAndroPlSettings().getJSONObject("vlcDeinterlace").getString("val")

    // Android ID устройства
    fun getAudioDAID(): String =
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun enableWebBackHandling(on: Boolean) {
        webBackHandling = on
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Both the down and the up event of Back go to the page, and returning true keeps the
        // activity from handling Back itself.
        if (webBackHandling && event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Back обрабатывает страница
            webView.dispatchKeyEvent(event)
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
