/*
 * Harness shared by the Robolectric tests and PageScript. RecordingWebView records, in static
 * lists, every script the app evaluates in the WebView and every key the WebView is handed; Page
 * reads them through scripts and heard. Page registers fake device decoders, sets an Android ID
 * and clears the records before building MainActivity. It then takes the bridge object from the
 * shadow WebView. Time moves only through step, which advances the fake main-looper clock and
 * sleeps the same real time so other threads, such as the media server's, keep pace.
 */
package com.example.foxtv

import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.media3.common.util.UnstableApi
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.random.Random

/** The WebView under Robolectric, keeping every script that the app sends the page and the keys it gets. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The script is recorded after the shadow's usual handling, which is left unchanged.
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }

    @Implementation
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        keys.add(event.keyCode)
        // MainActivity returns true for a forwarded Back whatever this answers, so the result only
        // matters to other callers.
        return false // the page does not consume it
    }

    companion object {
        /**
         * Static, so they outlive each Page and are cleared in init. Thread-safe, so they can be
         * iterated while other threads add to them.
         */
        val scripts = CopyOnWriteArrayList<String>()
        val keys = CopyOnWriteArrayList<Int>()
    }
}

/**
 * The page's part: starts MainActivity as Android does (with the device's decoders) and calls the
 * bridge object that it registered in its WebView. Robolectric's clock is fake: run() lets it and
 * the main looper go on in small steps.
 */
@UnstableApi
class Page {
    val activity: MainActivity
    val bridge: WebAppInterface
    val scripts get() = RecordingWebView.scripts

    init {
        // Registered before the activity is built, so they are present when MainActivity creates
        // its player.
        addDeviceDecoders()
        // This device's Android ID
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID,
            "%016x".format(Random.nextLong()))
        scripts.clear()
        RecordingWebView.keys.clear()
        // setup() takes the activity through create, start and resume, so onCreate has built the
        // player and the bridge.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // "Android" must match the name MainActivity passes to addJavascriptInterface.
        bridge = shadowOf(activity.findViewById<WebView>(R.id.web_view)!!).getJavascriptInterface("Android") as WebAppInterface
    }

    fun run(ms: Long) {
        // Integer division: run(25) takes 2 steps of 10 ms, and run(5) takes none.
        repeat((ms / STEP_MS).toInt()) { step() }
    }

    /** Runs until cond holds, at most timeoutMs; answers cond. */
    fun until(timeoutMs: Long = 15000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        // The deadline is in real time because the looper clock is fake; cond is checked before
        // each step.
        while (!cond() && System.currentTimeMillis() < end) step()
        // A final check, so a condition that turns true on the last step still counts.
        return cond()
    }

    /**
     * Rewrites "5 ," as "5," so both spacings of the listener call match. The name must equal the
     * whole quoted argument, e.g. 'PlayError 7-4'.
     */
    fun heard(code: Int, name: String) = scripts.any { it.replace("$code ,", "$code,").contains("playerListener($code,'$name')") }

    /** The player that the bridge drives now. */
    fun player() = WebAppInterface::class.java.getDeclaredField("playerWrapper").let {
        // playerWrapper is private to WebAppInterface, so it is read by reflection.
        it.isAccessible = true
        it.get(bridge) as DmPlayerWrapper
    }

    /** Presses the Back key, as a remote does. */
    fun back() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // One step lets work that the key events queued on the main looper run.
        run(STEP_MS)
    }

    /** Visibility and on-screen bounds of a video view, after a layout pass. */
    fun bounds(id: Int): String {
        // A 50 ms run lets pending layout passes happen, so width and height are current.
        run(50)
        val view = activity.findViewById<View>(id)!!
        // The screen position includes the margins MainActivity sets, e.g. 100,50 for a window at
        // (100, 50).
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        val shown = when (view.visibility) { View.VISIBLE -> "VISIBLE"; View.GONE -> "GONE"; else -> "INVISIBLE" }
        return "$shown [${at[0]},${at[1]} ${view.width}x${view.height}]"
    }

    fun screen() = "PlayerView ${bounds(R.id.player_view)}; VLCVideoLayout ${bounds(R.id.vlc_video_layout)}; " +
        "finishing=${activity.isFinishing}"

    private fun step() {
        // idleFor moves the fake clock forward and runs every main-looper task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
        // The real sleep gives threads outside the looper the same amount of time.
        Thread.sleep(STEP_MS)
    }

    companion object {
        const val STEP_MS = 10L
        val media = File("src/test/resources/media").absoluteFile

        // The decoders that this device has: each frame decodes to 1024 samples of 16-bit silence.
        fun addDeviceDecoders() {
            for (mime in listOf("audio/mp4a-latm", "audio/mpeg")) {
                // "audio/mpeg" yields "device.decoder.mpeg", the name ExoPlayerTest looks for in
                // the CODEC log.
                val name = "device.decoder." + mime.substringAfter('/')
                val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
                val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()
                ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps).build())
                // 65536 bytes is the size of both the input and output buffers given to the shadow
                // codec.
                ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(65536, 65536, object : ShadowMediaCodec.CodecConfig.Codec {
                    var channels = 1

                    override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                        // The channel count defaults to 1 when the format has none.
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 1)
                    }

                    override fun process(input: ByteBuffer, output: ByteBuffer) {
                        // Marks all input consumed. A stereo stream gets 1024 * 2 * 2 = 4096 zero
                        // bytes per frame.
                        input.position(input.limit())
                        output.put(ByteArray(1024 * 2 * channels))
                    }
                }))
            }
        }

        /** Serves the test media over http on 127.0.0.1, with HEAD and byte ranges. */
        fun serveMedia(port: Int = 0): HttpServer {
            // Port 0 asks for any free port; PageScript passes 8000.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            // The request path is looked up under media, so /hls/stream.m3u8 serves
            // media/hls/stream.m3u8.
            server.createContext("/") { ex ->
                val file = File(media, ex.requestURI.path.removePrefix("/"))
                if (!file.isFile) {
                    // A length of -1 sends no body.
                    ex.sendResponseHeaders(404, -1)
                } else {
                    val len = file.length()
                    val range = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
                    val from = range?.groupValues?.get(1)?.toLong() ?: 0L
                    // "bytes=100-" runs to the last byte, and "bytes=100-199" gives 100 bytes with
                    // status 206. With no Range header, the whole file is sent with 200.
                    val to = range?.groupValues?.get(2)?.toLongOrNull() ?: (len - 1)
                    ex.responseHeaders.add("Accept-Ranges", "bytes")
                    if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/$len")
                    val status = if (range != null) 206 else 200
                    if (ex.requestMethod == "HEAD") {
                        ex.responseHeaders.add("Content-Length", "$len")
                        // HEAD sends headers only; Content-Length states the full file size.
                        ex.sendResponseHeaders(status, -1)
                    } else {
                        // Declares exactly to - from + 1 bytes, which the loop below sends unless
                        // the file ends early.
                        ex.sendResponseHeaders(status, to - from + 1)
                        RandomAccessFile(file, "r").use { f ->
                            f.seek(from)
                            val buf = ByteArray(8192)
                            var left = to - from + 1
                            while (left > 0) {
                                val n = f.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                                // read answers -1 at the end of the file, which ends the loop.
                                if (n < 0) break
                                ex.responseBody.write(buf, 0, n)
                                left -= n
                            }
                        }
                    }
                }
                // Closing the exchange ends the response in every branch, including 404.
                ex.close()
            }
            // A cached pool lets a request that blocks, such as VlcPlayerTest's late.mkv handler,
            // leave other requests served.
            server.executor = Executors.newCachedThreadPool()
            server.start()
            return server
        }
    }
}
