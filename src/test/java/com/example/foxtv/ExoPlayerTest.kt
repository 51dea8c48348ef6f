/*
 * Plays test media with the EXO wrapper through MainActivity's bridge and checks the scripts sent
 * to the page, the track lists, seeking and the video layout. JUnit makes a new instance per test,
 * so each test has its own media server and its own MainActivity. The server is stopped after each
 * test. play() waits until the page has heard StartPlay and the subtitle list exists, so every
 * test starts with its tracks known.
 */
package com.example.foxtv

import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File

/** The EXO player's jobs, through MainActivity's bridge, on media that the tests hold. */
@UnstableApi
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ExoPlayerTest {
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port.
     */
    private val server = Page.serveMedia()
    private val page = Page()
    private val bridge = page.bridge
    /**
     * A file URI, so EXO reads the media straight from disk; only playsHls goes through the
     * server.
     */
    private val twoTracks = File(Page.media, "two_tracks.mkv").toURI().toString()

    @After
    fun stopServer() = server.stop(0)

    private fun play(url: String) {
        bridge.playVideo(url)
        // Waiting for the subtitle list as well as StartPlay means the track lists are filled
        // before a test reads them.
        assertTrue(page.until { page.heard(5, "StartPlay") && bridge.getSubtitlePIDs() != null })
    }

    @Test
    fun playsAFileAndReportsItsStates() {
        play(twoTracks)
        assertTrue(page.heard(2, "MainState") && page.heard(3, "MainState"))
        assertTrue(bridge.isPlaying())
        // The length the test media reports while loaded; after stop() the same call must answer
        // 0.
        assertEquals(10046, bridge.getMediaLen())

        bridge.pause()
        assertTrue(page.until { page.heard(6, "PausePlay") })
        // Clearing the recorded scripts keeps the first StartPlay from satisfying the wait after
        // continuePlay.
        page.scripts.clear()
        bridge.continuePlay()
        assertTrue(page.until { page.heard(5, "StartPlay") })

        bridge.stop()
        assertTrue(page.until { page.heard(1, "MainState") })
        assertFalse(bridge.isPlaying())
        assertEquals(0, bridge.getMediaLen())
    }

    @Test
    fun playsHls() {
        play("http://127.0.0.1:${server.address.port}/hls/stream.m3u8")
        assertTrue(bridge.getMediaLen() in 5900..6200)
    }

    @Test
    fun reportsAMissingFile() {
        bridge.playVideo(File(Page.media, "missing.mkv").toURI().toString())
        assertTrue(page.until { page.heard(7, "PlayError") })
        assertFalse(bridge.isPlaying())
    }

    @Test
    fun seeks() {
        play(twoTracks)
        bridge.setPosTime(5000)
        assertTrue(page.until { page.heard(8, "Seek") })
        assertTrue(page.until { bridge.getCurrPosTime() >= 5000 })
        assertTrue(bridge.getPosPercentEx() in 4900..9999)
    }

    @Test
    fun switchesAudioTrack() {
        play(twoTracks)
        val list = JSONArray(bridge.getAudioPIDs())
        // Each audio entry is an array whose index 2 holds the language code.
        assertEquals(listOf("EN", "RU"), (0 until list.length()).map { list.getJSONArray(it).getString(2) })
        assertEquals("EN", JSONArray(bridge.getCurrentAudioPID()).getString(2))

        bridge.setAudioPID(1)
        // Until the switch lands, getCurrentAudioPID may answer null, so "[]" replaces it and
        // optString gives "" instead of throwing.
        assertTrue(page.until { JSONArray(bridge.getCurrentAudioPID() ?: "[]").optString(2) == "RU" })
        assertFalse(page.heard(7, "PlayError"))
    }

    @Test
    fun choosesAndTurnsOffSubtitles() {
        play(twoTracks)
        val list = JSONArray(bridge.getSubtitlePIDs())
        // Index 3 holds the label. Entry 0 is the "Disable" choice, which is why setSubtitlePID(0)
        // turns subtitles off.
        assertEquals(listOf("Disable", "English subs - [EN]", "Russian subs - [RU]"),
            (0 until list.length()).map { list.getJSONArray(it).getString(3) })
        assertEquals("Disable", JSONArray(bridge.getCurrentSubtitlePID()).getString(3))

        bridge.setSubtitlePID(2)
        assertTrue(page.until { JSONArray(bridge.getCurrentSubtitlePID()).getString(2) == "RU" })
        bridge.setSubtitlePID(0)
        assertTrue(page.until { JSONArray(bridge.getCurrentSubtitlePID()).getString(3) == "Disable" })
    }

    @Test
    fun setsAspectMode() {
        val playerView = page.activity.findViewById<PlayerView>(R.id.player_view)!!
        assertEquals(5, JSONArray(bridge.getAspectModeList()).length())
        bridge.setAspectRatio(4)
        // Gives the main looper two steps to apply the change before the PlayerView's resize mode
        // is read.
        page.run(20)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView.resizeMode)
        bridge.setAspectRatio(9) // outside the list: FIT
        page.run(20)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.resizeMode)
    }

    @Test
    fun logsTheDevicesDecoders() {
        bridge.showSupportedCodecs()
        // Expects the mpeg decoder that Page.addDeviceDecoders registered, logged under the CODEC
        // tag.
        assertTrue(ShadowLog.getLogsForTag("CODEC").any { it.msg == "MIME: audio/mpeg -> decoder: device.decoder.mpeg" })
    }
}
