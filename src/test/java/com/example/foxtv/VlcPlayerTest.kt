/*
 * Runs the VLC wrapper through the bridge. Constructing each test switches to VLC and waits.
 * play() requests the two-track file from the test server, and the checks watch the scripts sent
 * to the page and the bridge's answers. After each test, closeApp releases the player before the
 * server stops. onlyTheLatestRequestPlays adds a handler that holds back a HEAD answer until the
 * test releases a semaphore. It checks that a request overtaken by stop or by a later play does
 * not go on to act.
 */
package com.example.foxtv

import androidx.media3.common.util.UnstableApi
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/** The VLC player's jobs, through MainActivity's bridge after switchPlayer, on media served on 127.0.0.1. */
@UnstableApi
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class VlcPlayerTest {
    private val server = Page.serveMedia()
    private val page = Page()
    private val bridge = page.bridge
    private val twoTracks = "http://127.0.0.1:${server.address.port}/two_tracks.mkv"

    init {
        bridge.switchPlayer("VLC")
        // Lets the switch finish before any test call reaches the new wrapper.
        page.run(100)
    }

    @After
    fun stop() {
        // Releases the VLC player before the server it streams from stops.
        bridge.closeApp()
        page.run(100)
        server.stop(0)
    }

    private fun play() {
        bridge.playVideo(twoTracks)
        assertTrue(page.until { page.heard(5, "StartPlay") && bridge.getSubtitlePIDs() != null })
    }

    @Test
    fun playsPausesAndContinues() {
        play()
        assertEquals(10046, bridge.getMediaLen())
        assertTrue(bridge.isPlaying())
        bridge.pause()
        assertTrue(page.until { page.heard(6, "PausePlay") && !bridge.isPlaying() })
        // Clears old scripts so only a StartPlay sent after continuePlay counts.
        page.scripts.clear()
        bridge.continuePlay()
        // A position above 0 shows playback really resumed.
        assertTrue(page.until { page.heard(5, "StartPlay") && bridge.getCurrPosTime() > 0 })
        bridge.stop()
        assertTrue(page.until { !bridge.isPlaying() })
        assertEquals(0, bridge.getMediaLen())
    }

    @Test
    fun reportsAnUnreachableUrl() {
        bridge.playVideo("http://127.0.0.1:${server.address.port}/missing.mkv")
        // heard needs the whole quoted name, so this matches only 'PlayError 7-4'.
        assertTrue(page.until { page.heard(7, "PlayError 7-4") })
        assertFalse(page.heard(5, "StartPlay"))
    }

    @Test
    fun playsAnAddressThatIsNotHttp() {
        bridge.playVideo("file://" + File(Page.media, "two_tracks.mkv").path)
        assertTrue(page.until { page.heard(5, "StartPlay") })
    }

    @Test
    fun onlyTheLatestRequestPlays() {
        // late.mkv's check is answered when the test lets it; it has nothing to play.
        val answer = Semaphore(0)
        // HttpServer gives a request to the context with the longest matching path, so this
        // handler takes /late.mkv over the general one.
        server.createContext("/late.mkv") { ex ->
            if (ex.requestMethod == "HEAD") answer.tryAcquire(4, TimeUnit.SECONDS)
            // The HEAD check first waits up to 4 s for a permit. Other requests get 404, so
            // opening the file would fail.
            ex.sendResponseHeaders(if (ex.requestMethod == "HEAD") 200 else 404, -1)
            ex.close()
        }
        val late = "http://127.0.0.1:${server.address.port}/late.mkv"

        // Stopped while its address is checked: it is never opened.
        bridge.playVideo(late)
        page.run(100)
        // stop() arrives while the HEAD answer is still held back.
        bridge.stop()
        page.run(100)
        answer.release()
        // No 'PlayError 7-1' may appear within 3 s of the held check answering, which shows the
        // stopped request was not opened.
        assertFalse(page.until(3000) { page.heard(7, "PlayError 7-1") })

        // A check that answers after a later request has played does not replace it.
        bridge.playVideo(late)
        // play() makes a newer request for two_tracks.mkv while late.mkv's check still waits.
        play()
        answer.release()
        // Playback must still be running 3 s after the older check answers.
        assertFalse(page.until(3000) { !bridge.isPlaying() })
    }

    @Test
    fun switchesAudioTrack() {
        play()
        val list = JSONArray(bridge.getAudioPIDs())
        assertEquals(2, list.length())
        // The current audio track is compared as the JSON text of list entry 0.
        assertEquals(list.getJSONArray(0).toString(), bridge.getCurrentAudioPID())
        bridge.setAudioPID(1)
        assertTrue(page.until { bridge.getCurrentAudioPID() == list.getJSONArray(1).toString() })
    }

    @Test
    fun switchesSubtitles() {
        play()
        val list = JSONArray(bridge.getSubtitlePIDs())
        // Index 1 of each subtitle entry; the "-1" entry is the one shown as OFF at start.
        assertEquals(listOf("-1", "2", "3"), (0 until list.length()).map { list.getJSONArray(it).getString(1) })
        assertEquals("OFF", JSONArray(bridge.getCurrentSubtitlePID()).getString(2))
        bridge.setSubtitlePID(2)
        assertTrue(page.until { bridge.getCurrentSubtitlePID() == list.getJSONArray(2).toString() })
        bridge.setSubtitlePID(0)
        assertTrue(page.until { bridge.getCurrentSubtitlePID() == list.getJSONArray(0).toString() })
    }

    @Test
    fun seeks() {
        play()
        bridge.setPosTime(6000)
        // libVLC's own time events go on from there
        assertTrue(page.until { bridge.getCurrPosTime() > 6100 })
        assertTrue(bridge.getPosPercentEx() >= 5900)
    }

    @Test
    fun savedSettingsReachVlcOptions() {
        // Nothing saved: the defaults leave vlcOptions as it starts.
        assertEquals(listOf("--no-xlib", "-v", "--video-filter=deinterlace", "--deinterlace-mode=auto",
            "--avcodec-hw=mediacodec-android", "--vout=android-opaque", "--avcodec-skiploopfilter=3",
            "--file-caching=1500", "--network-caching=1500", "--no-skip-frames"), (page.player() as DmVlcPlayerEx).vlcOptions)

        bridge.saveAndroPlSettings("""{"vlcDeinterlace":{"val":"no"},"vlcAFFilter":{"val":"5"},""" +
            """"vlcAVCodec":{"val":"1"},"vlcVOut":{"val":"99"},"buffLength":{"val":"3000"}}""")
        page.run(100)
        // Unsupported values leave "" in their slots, and LibVLC's constructor drops empty options
        // before starting libVLC.
        assertEquals(listOf("--no-xlib", "-v", "--deinterlace=0", "", "--avcodec-hw=none", "", "",
            "--file-caching=3000", "--network-caching=3000", "--no-skip-frames"), (page.player() as DmVlcPlayerEx).vlcOptions)
        // Playing shows libVLC starts with the new option list.
        play() // libVLC takes them
    }
}
