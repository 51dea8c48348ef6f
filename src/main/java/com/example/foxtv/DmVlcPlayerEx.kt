/*
 * Plays a URL through libVLC for a page shown in a WebView, and reports player state back to that
 * page through JavaScript calls to myStb.playerListener. Each public command posts its work to a
 * main-looper Handler, so LibVLC, MediaPlayer, the current Media and the video layout are changed
 * in main-loop order. Track lists, position and duration are kept in volatile or atomic fields,
 * which the getters read directly without posting. LibVLC and MediaPlayer are built from the
 * activity's settings in a message posted at construction, and built again on the next play after
 * a release or a failed build. For an http(s) URL, play first runs a HEAD check on a worker thread
 * and then swaps in a new Media, while libVLC events fill the track data, apply any deferred seek
 * and notify the page.
 */
package com.example.foxtv

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.util.UnstableApi
import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.DisplayManager
import org.videolan.libvlc.util.VLCVideoLayout
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

/**
 * The activity must be a MainActivity for initVlc to read settings, otherwise the build fails and
 * reports 'PlayError 7-2'. The container's layout params must be ConstraintLayout.LayoutParams for
 * hideSurface to work.
 */
@UnstableApi
class DmVlcPlayerEx(
    private val activity: Activity,
    private val vlcContainer: VLCVideoLayout,
    private val webView: WebView
) : DmPlayerWrapper() {
    /**
     * Null before the posted setup runs, after a failed initVlc and after release.
     * playVideoInternal builds both again when either one is null.
     */
    private var libVLC: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Entries are rewritten by position: 2 and 3 deinterlace, 4 hardware decoding, 5 vout, 6
     * skiploopfilter, 7 and 8 caching. Inserting or reordering entries moves those slots. A
     * disabled option becomes an empty string that stays in the list. Changes take effect only
     * when a new LibVLC is constructed.
     */
    var vlcOptions = arrayListOf(
        "--no-xlib",
        "-v",
        "--video-filter=deinterlace",
        "--deinterlace-mode=auto",
        "--avcodec-hw=mediacodec-android",
        "--vout=android-opaque",
        "--avcodec-skiploopfilter=3",
        "--file-caching=1500", // Значение по умолчанию, будет перезаписано в initVlc
        "--network-caching=1500", // Значение по умолчанию, будет перезаписано в initVlc
        "--no-skip-frames"
    )

    /**
     * Copied into each new Media as per-media caching options in playVideoInternal, so a value
     * written here after initVlc applies to the next play without a new LibVLC.
     */
    var cacheSize: String = "1500" // Добавляем переменную для хранения текущего значения CacheSize

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The Media owned by this player. It is released before a replacement is created, and again on
     * stop and on release.
     */
    private var currentMedia: Media? = null
    /**
     * A seek asked for while not playing. The next Playing event applies it and clears it, and
     * clearData also drops it.
     */
    private var pendingSeekPosition: Long? = null

    /**
     * Atomic so getters on other threads read whole values. Position comes from TimeChanged events
     * and from seeks, and duration from MediaPlayer.length on Playing.
     */
    private val currentPosition = AtomicLong(0)
    private val mediaDuration = AtomicLong(0)

    /**
     * Each list holds four-item JSONArrays. Audio entries are [id, id string, language, name],
     * while subtitle entries are [position in libVLC's list, id string, language, name]. Both
     * selectors read item 1 as the track id.
     */
    @Volatile private var audioTracksData: JSONArray? = null
    @Volatile private var currAudioTrackData: JSONArray? = null
    @Volatile private var subtitleTracksData: JSONArray? = null
    @Volatile private var currSubtitleTrackData: JSONArray? = null
    /**
     * Set as soon as play is called and cleared only by stop, so it survives failed checks,
     * playback errors and release.
     */
    private var lastUrl: String? = null
    // Bumped on the main thread by each play, stop and release; a URL check answers only its own.
    private var playRequest = 0
    /**
     * Posted rather than run directly, so libVLC is null right after construction. A playVideo
     * issued afterwards is queued behind this message on the same handler.
     */
    init {
        mainHandler.post {
            initAndSetupLayout()
        }
    }

    private fun initAndSetupLayout() {
        // setupVlcVideoLayout posts once more, so the views are attached in a later main-loop
        // message than the build.
        initVlc()
        setupVlcVideoLayout()
    }

    // корректировка настроек деинтерлейса для libVLC
    private fun applyVlcDeinterlace() {
        // Writes only slots 2 and 3. Any value other than "no" is used as the mode name as it is.
        // Nothing changes until the next LibVLC is constructed, and initVlc overwrites the same
        // slots from settings.
        val vlcDeinterlaceFiltr = (activity as? MainActivity)?.getVlcDeinterlaceFiltr()
        if(vlcDeinterlaceFiltr=="no"){
            vlcOptions[2] = "--deinterlace=0"
            vlcOptions[3] =""
        }else{
            vlcOptions[2] = "--video-filter=deinterlace"
            vlcOptions[3] = "--deinterlace-mode="+vlcDeinterlaceFiltr
        }
    }

    // Асинхронная проверка доступности URL
    private fun checkUrlAccessibility(url: String, callback: (Boolean) -> Unit) {
        // Starts a new thread for each call. The task posts the result, so the callback always
        // runs on the main thread.
        Thread { checkUrlAccessibilityTask(url, callback) }.start()
    }

    private fun checkUrlAccessibilityTask(url: String, callback: (Boolean) -> Unit) {
        // Only http(s) answers HEAD; other schemes (udp, rtp, rtsp, file) are left to libVLC.
        if (Uri.parse(url).scheme?.lowercase() !in listOf("http", "https")) {
            // A URL with no scheme also lands here, since a null scheme is not in the list, and
            // counts as reachable. The result still goes through post, so the callback runs after
            // the current message.
            mainHandler.post { invokeAccessibilityCallback(callback, true) }
            return
        }
        var connection: HttpURLConnection? = null
        try {
            // Connect and read timeouts are 5 s each, so a stalled server can hold back the start
            // of playback by up to about 10 s.
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.connect()
            val responseCode = connection.responseCode
            val isSuccess = responseCode in 200..299
            mainHandler.post { invokeAccessibilityCallback(callback, isSuccess) }
        } catch (e: Exception) {
            Log.e("VLCPlayer", "URL недоступен: ${e.message}", e)
            // Any exception, such as a malformed URL, a timeout or a refused connection, counts as
            // unreachable.
            mainHandler.post { reportUnavailable(callback) }
        } finally {
            // Runs for success and failure alike, so no connection stays open.
            connection?.disconnect()
        }
    }

    private fun invokeAccessibilityCallback(callback: (Boolean) -> Unit, isSuccess: Boolean) {
        callback(isSuccess)
    }

    private fun reportUnavailable(callback: (Boolean) -> Unit) {
        callback(false)
    }

    /**
     * Resets track data, the deferred seek, duration and position, but keeps lastUrl and
     * currentMedia. Called on end of media, on error and on stop, after which the getters return
     * null and 0.
     */
    private fun clearData() {
        audioTracksData = null
        currAudioTrackData = null
        subtitleTracksData = null
        currSubtitleTrackData = null
        pendingSeekPosition = null
        mediaDuration.set(0)
        currentPosition.set(0)
    }

    private fun continuePlayback() {
        try {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Keep-screen-on is set before play. The Playing event that follows sets it again and
            // reloads the track data.
            mediaPlayer?.play()
        } catch (e: Exception) {
            Log.e("VLCPlayer", "Ошибка возобновления воспроизведения: ${e.message}", e)
        }
    }

    /**
     * Returns an upper-cased tag, or "NA" for null or no match. Example: "Track 1 - [Russian]"
     * gives "RUSSIAN", because the bracket rule takes letters of any length but only at the very
     * end. "Track 2 - en" gives "EN" from the first two- or three-letter word, and "Stereo" gives
     * "NA".
     */
    private fun extractLanguage(name: String?): String {
        if (name == null) return "NA"

        // Ищем паттерн [XX] в конце строки
        val bracketRegex = "\\[([a-zA-Z]+)\\]$".toRegex(RegexOption.IGNORE_CASE)
        val bracketMatch = bracketRegex.find(name)
        if (bracketMatch != null) {
            return bracketMatch.groupValues[1].uppercase()
        }

        // Ищем двух- или трехбуквенный код отдельным словом
        val wordRegex = "\\b([a-z]{2,3})\\b".toRegex(RegexOption.IGNORE_CASE)
        val wordMatch = wordRegex.find(name)
        if (wordMatch != null) {
            return wordMatch.value.uppercase()
        }
        return "NA"
    }

    /**
     * Each of the five settings objects must hold a "val" string. A missing key throws, and the
     * catch below reports 'PlayError 7-2' and leaves both players null. Example: buffLength "3000"
     * sets cacheSize to "3000" and slots 7 and 8 to "--file-caching=3000" and
     * "--network-caching=3000".
     */
    private fun initVlc() {
        try {
            val mainActivity = activity as MainActivity
            val settings = mainActivity.getAndroPlSettings()

            // deinterlace
            val deinterlaceMode = settings.getJSONObject("vlcDeinterlace").getString("val")
            if (deinterlaceMode=="no") {
                vlcOptions[2] = "--deinterlace=0"
                vlcOptions[3] = ""
            } else {
                vlcOptions[2] = "--video-filter=deinterlace"
                vlcOptions[3] = "--deinterlace-mode=$deinterlaceMode"
            }

            // affilter
            val affilter = settings.getJSONObject("vlcAFFilter").getString("val")
            // "5" empties the slot, so no skiploopfilter option is passed. Any other value becomes
            // the level as it is.
            if (affilter=="5") {
                vlcOptions[6] = ""
            } else {
                vlcOptions[6] = "--avcodec-skiploopfilter=$affilter"
            }

            // avcodec
            val avcodec = settings.getJSONObject("vlcAVCodec").getString("val")
            // Only "0" keeps mediacodec-android hardware decoding. Every other value passes none.
            vlcOptions[4] = if (avcodec=="0") "--avcodec-hw=mediacodec-android" else "--avcodec-hw=none"

            // vout
            val vout = settings.getJSONObject("vlcVOut").getString("val")
            // Unknown values, "99" among them, map to android-opaque. For "99" that name appears
            // only in the log line, because the slot is emptied below.
            val voutValue = when (vout) {
                "0" -> "android-opaque"
                "1" -> "android-display"
                "2" -> "opengles2"
                else -> "android-opaque"
            }
            // A vlcVOut setting of "99" leaves --vout out, so libVLC picks its output itself.
            if (vout=="99") {
                vlcOptions[5] = ""
            } else {
                vlcOptions[5] = "--vout=$voutValue"
            }

            // buffLength
            val buffLength = settings.getJSONObject("buffLength").getString("val")
            cacheSize=buffLength
            vlcOptions[7] = "--file-caching=$buffLength"
            vlcOptions[8] = "--network-caching=$buffLength"

            Log.d("VLCPlayer", "Применены настройки: deinterlace=$deinterlaceMode, " +
                    "affilter=$affilter, avcodec=$avcodec, vout=$voutValue, buff=$buffLength")

            // LibVLC gets the list as it stands, empty strings included. Edits to vlcOptions after
            // this line need a new LibVLC to take effect.
            libVLC = LibVLC(activity, vlcOptions)
            mediaPlayer = MediaPlayer(libVLC).apply {
                setEventListener { event -> handleVlcEvent(event) }
            }
        } catch (e: Exception) {
            Log.e("VLCPlayer", "Ошибка инициализации LibVLC: ${e.message}", e)
            // Nulling both players makes the next playVideoInternal run initVlc again.
            webView.evaluateJavascript("javascript:myStb.playerListener(7,'PlayError 7-2');", null)
            libVLC = null
            mediaPlayer = null
        }
    }

    private fun handleVlcEvent(event: MediaPlayer.Event) {
        // Event types not listed here are ignored.
        when (event.type) {
            MediaPlayer.Event.Playing -> {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // Each of these posts its loader, so track data and duration are filled in later
                // main-loop messages, not before this branch returns.
                updateAudioTracks()
                updateMediaDuration()
                updateSubtitles()

                vlcContainer.visibility = View.VISIBLE

                // Example: setPosTime(60000) while paused stores 60000. The Playing event on
                // resume seeks to 60000, records it as the position and clears it.
                pendingSeekPosition?.let { pos ->
                    mediaPlayer?.setTime(pos)
                    currentPosition.set(pos)
                    pendingSeekPosition = null
                }

                webView.evaluateJavascript("javascript:myStb.playerListener(5,'StartPlay');", null)
            }
            MediaPlayer.Event.Paused -> {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                webView.evaluateJavascript("javascript:myStb.playerListener(6,'PausePlay');", null)
            }
            MediaPlayer.Event.EndReached -> {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // Clearing data here also drops a deferred seek and resets position and duration
                // to 0.
                clearData()
                webView.evaluateJavascript("javascript:myStb.playerListener(4,'MainState');", null)
            }
            MediaPlayer.Event.EncounteredError -> {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                clearData()
                webView.evaluateJavascript("javascript:myStb.playerListener(7,'PlayError 7-1');", null)
            }
            MediaPlayer.Event.TimeChanged -> {
                // Position in milliseconds as reported by libVLC.
                currentPosition.set(event.timeChanged)
            }
        }
    }

    override fun playVideo(url: String) {
        // Recorded on the caller's thread before the check, so getLastUrl returns it even if
        // playback never starts.
        lastUrl = url
        mainHandler.post { playVideoInternal(url) }
    }

    private fun playVideoInternal(url: String) {
        // Builds the players again after release or after a failed build.
        if (mediaPlayer == null || libVLC == null) {
            initVlc()
        }

        // Views are attached on each play because stop detaches them. The attach is posted, so it
        // happens after this message ends.
        setupVlcVideoLayout()

        // If initVlc failed just above, the page gets 'PlayError 7-2' and then this error as well.
        val mp = mediaPlayer ?: run {
            Log.e("VLCPlayer", "MediaPlayer равен null после повторной инициализации")
            webView.evaluateJavascript("javascript:myStb.playerListener(7,'PlayError 7-6');", null)
            return
        }

        // For http(s) the HEAD check runs on a worker thread and the callback is posted back to the
        // main thread. A server that rejects HEAD, or answers outside 200..299, is reported as
        // 'PlayError 7-4' and no playback is attempted. A later play, stop or release voids it.
        val request = ++playRequest
        checkUrlAccessibility(url) { isAvailable ->
            if (request != playRequest) return@checkUrlAccessibility
            if (!isAvailable) {
                webView.evaluateJavascript("javascript:myStb.playerListener(7,'PlayError 7-4');", null)
                return@checkUrlAccessibility
            }

            try {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                // The old media is stopped before it is released and replaced.
                if (mp.isPlaying || mp.media != null) {
                    mp.stop()
                }

                currentMedia?.release()
                // Per-media options use the ':' prefix and take their value from cacheSize, which
                // can differ from the global caching options if it was changed after initVlc.
                currentMedia = Media(libVLC, Uri.parse(url)).apply {
                    addOption(":network-caching=${cacheSize}")
                    addOption(":file-caching=${cacheSize}")
                }

                mp.media = currentMedia
                // The outcome comes back through handleVlcEvent rather than through a return
                // value.
                mp.play()
            } catch (e: Exception) {
                Log.e("VLCPlayer", "Ошибка начала воспроизведения: ${e.message}", e)
                webView.evaluateJavascript("javascript:myStb.playerListener(7,'PlayError 7-5');", null)
            }
        }
    }

    override fun getLastUrl(): String? {
        return lastUrl
    }

    override fun pause() {
        // Pause, continue, stop, release, seek and track or aspect changes all post to the main
        // handler, so they run in order behind any queued play.
        mainHandler.post { pausePlayback() }
    }

    private fun pausePlayback() {
        try {
            mediaPlayer?.pause()
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            Log.e("VLCPlayer", "Ошибка приостановки воспроизведения: ${e.message}", e)
        }
    }

    override fun continuePlay() {
        mainHandler.post { continuePlayback() }
    }

    override fun stop() {
        // Cleared right away on the caller's thread, while the player is stopped in the posted
        // message.
        this.lastUrl = null
        mainHandler.post { stopPlayback() }
    }

    private fun stopPlayback() {
        // Voids any pending URL check, so a check that finishes late cannot start playback after
        // stop.
        playRequest++
        try {
            mediaPlayer?.stop()
            mediaPlayer?.media = null
            currentMedia?.release()
            currentMedia = null
            // The next play attaches the views again through setupVlcVideoLayout.
            mediaPlayer?.detachViews()
            // Shrinks the container to 1x1 and hides it.
            hideSurface(visible = false)
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            clearData()
        } catch (e: Exception) {
            Log.e("VLCPlayer", "Ошибка остановки воспроизведения: ${e.message}", e)
        }
    }

    override fun release() {
        mainHandler.post { releaseResources() }
    }

    private fun releaseResources() {
        // Media is detached and released before MediaPlayer, and MediaPlayer before LibVLC. Both
        // references are then nulled, so the next play builds new ones through initVlc. lastUrl is
        // kept.
        playRequest++
        try {
            hideSurface(visible = false)
            mediaPlayer?.stop()
            mediaPlayer?.detachViews()
            mediaPlayer?.setMedia(null)
            currentMedia?.release()
            currentMedia = null
            mediaPlayer?.release()
            libVLC?.release()
            mediaPlayer = null
            libVLC = null
            hideSurface(visible = false)
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            Log.e("VLCPlayer", "Ошибка освобождения ресурсов: ${e.message}", e)
        }
    }

    override fun setPosTime(milliseconds: Long) {
        mainHandler.post { applyPosTime(milliseconds) }
    }

    /**
     * While playing the seek is applied at once. Otherwise it waits in pendingSeekPosition, and a
     * later call overwrites an earlier one that has not been applied.
     */
    private fun applyPosTime(posTime: Long) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.setTime(posTime)
                    currentPosition.set(posTime)
                    pendingSeekPosition = null // Сбрасываем pending, если позиция уже установлена
                } else {
                    // Воспроизведение ещё не начато, откладываем установку
                    pendingSeekPosition = posTime
                }
            } else {
                Log.e("VLCPlayer", "MediaPlayer равен null в setPosTime")
            }
        } catch (e: Exception) {
            Log.e("VLCPlayer", "Ошибка перемотки: ${e.message}", e)
        }
    }

    override fun getCurrentPosition(): Long {
        // Updated by TimeChanged events and seeks, and reset to 0 by clearData.
        return currentPosition.get()
    }

    override fun getMediaLen(): Long {
        val duration = mediaDuration.get()
        // Duration is set on each Playing event and reset to 0 by clearData. A negative length
        // reads as 0.
        return if (duration < 0) 0 else duration
    }

    override fun isPlaying(): Boolean {
        // Reads the player directly on the caller's thread rather than posting.
        return mediaPlayer?.isPlaying ?: false
    }

    override fun reattachViews() {
        // Not needed for VLC
    }

    override fun setAudioPID(index: Int) {
        mainHandler.post { applyAudioPid(index) }
    }

    /**
     * The index is a position in audioTracksData, not a libVLC id. Example: with data
     * [[1,"1","RUSSIAN",...],[2,"2","ENGLISH",...]], index 1 calls setAudioTrack(2) and records
     * the second entry as current.
     */
    private fun applyAudioPid(index: Int) {
        try {
            if (mediaPlayer != null) {
                val audioTracksData = this.audioTracksData
                if (audioTracksData != null && index >= 0 && index < audioTracksData.length()) {
                    val trackData = audioTracksData.getJSONArray(index)
                    val trackId = trackData.getInt(1)

                    mediaPlayer!!.audioTracks
                    mediaPlayer!!.setAudioTrack(trackId)
                    currAudioTrackData = trackData
                } else {
                    Log.e(
                        "AT VLCPlayer",
                        "Недопустимый индекс аудиодорожки: $index или audioTracksData пуст"
                    )
                }
            } else {
                Log.e("VLCPlayer", "MediaPlayer равен null в setAudioPID")
            }
        } catch (e: Exception) {
            Log.e("VLCPlayer", "Ошибка установки аудиодорожки: ${e.message}", e)
        }
    }

    override fun getAudioPIDs(): String? {
        return audioTracksData?.toString()
    }

    override fun getCurrentAudioPID(): String? {
        return currAudioTrackData?.toString()
    }

    override fun setSubtitlePID(ndx: Int) {
        mainHandler.post { applySubtitlePid(ndx) }
    }

    /**
     * The index is a position in subtitleTracksData. Item 1, the id string, is read as an int and
     * selected only if libVLC currently lists that id. Example: for entry [1,"3","EN","English"]
     * it calls setSpuTrack(3).
     */
    private fun applySubtitlePid(index: Int) {
        try {
            if (mediaPlayer != null) {
                val subtitleTracksData = this.subtitleTracksData
                if (subtitleTracksData != null && index >= 0 && index < subtitleTracksData.length()) {
                    val trackData = subtitleTracksData.getJSONArray(index)
                    val spuId = trackData.getInt(1)

                    val tracks = mediaPlayer!!.spuTracks
                    if (tracks != null && tracks.any { it.id == spuId }) {
                        mediaPlayer!!.setSpuTrack(spuId)
                        currSubtitleTrackData = this.subtitleTracksData?.getJSONArray(index)
                    } else {
                        Log.e(
                            "VLCPlayer",
                            "Субтитры с PID $spuId не найдены"
                        )
                    }
                } else {
                    Log.e(
                        "ST_VLCPlayer",
                        "Недопустимый индекс дорожки субтитров: $index или subtitleTracksData пуст"
                    )
                }
            } else {
                Log.e("VLCPlayer", "MediaPlayer равен null в setSubtitlePID")
            }
        } catch (e: Exception) {
            Log.e("VLCPlayer", "Ошибка установки субтитров: ${e.message}", e)
        }
    }

    override fun getSubtitlePIDs(): String? {
        return subtitleTracksData?.toString()
    }

    override fun getCurrentSubtitlePID(): String? {
        return currSubtitleTrackData?.toString()
    }

    override fun setAspectRatio(aspectRatio: Int) {
        mainHandler.post { applyAspectRatio(aspectRatio) }
    }

    /**
     * Example: 3 picks "16:9". Index 0 (FIT) and any out-of-range index pass null to
     * setAspectRatio, and so does any exception.
     */
    private fun applyAspectRatio(value: Int) {
        try {
            val aspect = getAspectModeByIndex(value)
            if (aspect != null) {
                // isNull is checked because getString would turn JSONObject.NULL into text instead
                // of null.
                val internalValue = if (aspect.isNull("internalValue")) null else aspect.getString("internalValue")
                mediaPlayer?.setAspectRatio(internalValue)
                vlcContainer.requestLayout()
            } else {
                mediaPlayer?.setAspectRatio(null)
                vlcContainer.requestLayout()
            }
        } catch (e: Exception) {
            Log.e("VLCPlayer", "Ошибка установки AspectRatio: ${e.message}", e)
            mediaPlayer?.setAspectRatio(null)
            vlcContainer.requestLayout()
        }
    }

    override fun getAspectModeByIndex(index: Int): JSONObject? {
        // An out-of-range index gives null rather than an exception.
        if (index < 0 || index >= aspectModeList.length()) return null
        return aspectModeList.getJSONObject(index)
    }

    override fun getAspectModeList(): JSONArray {
        return aspectModeList
    }

    override fun logAvailableDecoders() {
        // Not implemented for VLC
    }

    // Настройка VLCVideoLayout
    private fun setupVlcVideoLayout() {
        // Posts even when already on the main thread, so the attach runs after the current
        // message.
        mainHandler.post { attachVideoLayout() }
    }

    private fun attachVideoLayout() {
        try {
            val displayManager = DisplayManager(activity, null, false, false, false)
            // Applies the same 1x1 layout as stop but leaves the container VISIBLE before
            // attachViews. When mediaPlayer is null, attachViews is skipped.
            hideSurface(visible = true)

            mediaPlayer?.attachViews(vlcContainer, displayManager, false, false)
        } catch (e: Exception) {
            Log.e("VLCPlayer", "Ошибка настройки VLCVideoLayout: ${e.message}", e)
        }
    }

    // Метод для скрытия SurfaceView (инвертировано)
    fun hideSurface(visible: Boolean = false) {
        // Throws ClassCastException unless the container sits in a ConstraintLayout. Every caller
        // shown catches it.
        val layoutParams = vlcContainer.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        layoutParams.width = 1
        layoutParams.height = 1
        // The container is shrunk to a 1x1 box pinned at the top-left corner instead of being
        // removed. Callers then choose whether it stays visible.
        layoutParams.leftMargin = 1
        layoutParams.topMargin = 1
        vlcContainer.layoutParams = layoutParams
        vlcContainer.requestLayout()

        // Устанавливаем видимость контейнера в зависимости от visible
        vlcContainer.visibility = when {
            visible -> View.VISIBLE // При инициализации делаем видимым
            // GONE from API 24 onward, INVISIBLE below it.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> View.GONE
            else -> View.INVISIBLE
        }
    }

    // Вспомогательные методы
    private fun updateAudioTracks() {
        mainHandler.post { loadAudioTracks() }
    }

    /**
     * Lists every libVLC audio track except id -1. Example: tracks (-1 "Disable", 1 "Track 1 -
     * [Russian]", 2 "Track 2 - [English]") with the current track at -1 give two entries. Track 1
     * is then selected and recorded as current: [1,"1","RUSSIAN","Track 1 - [Russian]"].
     */
    private fun loadAudioTracks() {
        try {
            if (mediaPlayer != null) {
                val tracks = mediaPlayer!!.audioTracks
                if (tracks == null || tracks.isEmpty()) {
                    audioTracksData = null
                    currAudioTrackData = null
                    return
                }
                val trackArray = JSONArray()
                tracks.forEachIndexed { index, trackDescription ->
                    if (trackDescription.id != -1) {
                        val trackInfo = JSONArray().apply {
                            put(trackDescription.id) // assids
                            put(trackDescription.id.toString()) // asid
                            put(extractLanguage(trackDescription.name)) // alang
                            // The fallback name uses the position in libVLC's list, Disable entry
                            // included, not the id.
                            put(trackDescription.name ?: "Track $index") // aname
                        }
                        trackArray.put(trackInfo)
                    }
                }
                audioTracksData = trackArray
                val currentTrack = mediaPlayer!!.audioTrack
                // If the track libVLC reports is listed, it is recorded as current and nothing is
                // changed.
                if (currentTrack != -1) {
                    val trackById = tracks.find { it.id == currentTrack }
                    if (trackById != null) {
                        val trackInfo = JSONArray().apply {
                            put(trackById.id)
                            put(trackById.id.toString())
                            put(extractLanguage(trackById.name))
                            put(trackById.name ?: "Track $currentTrack")
                        }
                        currAudioTrackData = trackInfo
                        return
                    }
                }
                val firstNonOffTrack = tracks.firstOrNull { it.id != -1 }
                if (firstNonOffTrack != null) {
                    mediaPlayer!!.setAudioTrack(firstNonOffTrack.id)
                    val trackInfo = JSONArray().apply {
                        put(firstNonOffTrack.id)
                        put(firstNonOffTrack.id.toString())
                        put(extractLanguage(firstNonOffTrack.name))
                        put(firstNonOffTrack.name ?: "Track 0")
                    }
                    currAudioTrackData = trackInfo
                } else {
                    currAudioTrackData = null
                }
            } else {
                Log.e("VLCPlayer", "MediaPlayer равен null в updateAudioTracks")
            }
        } catch (e: Exception) {
            Log.e("VLCPlayer", "Ошибка обновления аудиодорожек: ${e.message}", e)
        }
    }

    private fun updateMediaDuration() {
        mainHandler.post { loadMediaDuration() }
    }

    private fun loadMediaDuration() {
        mediaPlayer?.let { mediaDuration.set(it.length) }
    }

    private fun updateSubtitles() {
        mainHandler.post { loadSubtitles() }
    }

    /**
     * Runs on every Playing event, including the resume after a pause, so subtitles are switched
     * off and the current entry is reset each time. Entry 0 is recorded as current.
     */
    private fun loadSubtitles() {
        try {
            val tracks = mediaPlayer?.spuTracks

            if (tracks == null || tracks.isEmpty()) {
                // Если нет дорожек, создаем пустой массив с дорожкой "OFF"
                val offTrackArray = JSONArray().apply {
                    put(0) // ssidx
                    put("-1") // ssid
                    put("OFF") // slang
                    put("Disable") // sname
                }
                subtitleTracksData = JSONArray().apply {
                    put(offTrackArray)
                }
                currSubtitleTrackData = subtitleTracksData?.getJSONArray(0)
                return
            }

            val trackArray = JSONArray()
            tracks.forEachIndexed { index, trackDescription ->
                val trackArr = JSONArray().apply {
                    put(index) // ssidx
                    put(trackDescription.id.toString()) // ssid
                    put(
                        if (trackDescription.id == -1) "OFF"
                        else trackDescription.name?.let { extractLanguage(it) } ?: "OFF"
                    ) // slang
                    put(trackDescription.name ?: "Subtitle $index") // sname
                }
                trackArray.put(trackArr)
            }

            subtitleTracksData = trackArray
            // Subtitles start off, whatever libVLC selected.
            mediaPlayer?.setSpuTrack(-1)
            currSubtitleTrackData = subtitleTracksData?.getJSONArray(0) ?: JSONArray().apply {
                put(0)
                put("-1")
                put("OFF")
                put("Disable")
            }

        } catch (e: Exception) {
            Log.e("VLCPlayer", "Ошибка обновления субтитров: ${e.message}", e)
        }
    }

    companion object {
        /**
         * Shared by every instance, and each entry's code equals its index. getAspectModeList
         * returns this same mutable array, so a caller's edits affect every player.
         */
        private val aspectModeList = JSONArray().apply {
            put(JSONObject().apply {
                put("code", 0)
                put("command", "FIT")
                put("name", "FIT")
                put("internalValue", JSONObject.NULL)
            })
            put(JSONObject().apply {
                put("code", 1)
                put("command", "FILL")
                put("name", "FILL")
                put("internalValue", "fill")
            })
            put(JSONObject().apply {
                put("code", 2)
                put("command", "21:9")
                put("name", "21:9")
                put("internalValue", "21:9")
            })
            put(JSONObject().apply {
                put("code", 3)
                put("command", "16:9")
                put("name", "16:9")
                put("internalValue", "16:9")
            })
            put(JSONObject().apply {
                put("code", 4)
                put("command", "4:3")
                put("name", "4:3")
                put("internalValue", "4:3")
            })
            put(JSONObject().apply {
                put("code", 5)
                put("command", "5:4")
                put("name", "5:4")
                put("internalValue", "5:4")
            })
            put(JSONObject().apply {
                put("code", 6)
                put("command", "1:1")
                put("name", "1:1")
                put("internalValue", "1:1")
            })
        }
    }
}
