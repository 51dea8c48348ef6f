package com.example.foxtv

import androidx.media3.common.util.UnstableApi
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@UnstableApi
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ExoPlayerTest {
    @Test
    fun playsFile() {
        val page = Page()
        page.bridge.playVideo(File(Page.media, "two_tracks.mkv").toURI().toString())
        val ok = page.until { page.heard(5, "StartPlay") }
        page.run(500)
        println(page.scripts)
        println("len=" + page.bridge.getMediaLen() + " audio=" + page.bridge.getAudioPIDs() + " cur=" + page.bridge.getCurrentAudioPID() + " subs=" + page.bridge.getSubtitlePIDs() + " pos=" + page.bridge.getCurrPosTime())
        assertTrue(ok)
    }
}
