/*
 * Wraps an ExoPlayer behind the DmPlayerWrapper interface so callers can drive playback and read
 * track, position and duration data as JSON text. Command methods post their work to a main-looper
 * handler, where private do* methods act on the player. A Player.Listener reports events back by
 * running myStb.playerListener in the WebView and refreshes the cached track arrays. The getters
 * read the caches and the polled position directly, without posting, which is why the track caches
 * are volatile and the position is atomic. The listener also toggles the keep-screen-on flag and
 * clears all caches whenever playback goes idle, ends or fails.
 */
package com.example.foxtv

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.webkit.WebView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView

import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Uses the Activity for window flags and data sources, the PlayerView to render video and
 * subtitles, and the WebView to receive event callbacks; the media3 opt-in annotation covers the
 * unstable APIs used here, such as the HLS factory options and MediaCodecUtil.
 */
@UnstableApi
class DmExoPlayerEx(
    private val activity: Activity,
    private val playerView: PlayerView,
    private val webView: WebView
) : DmPlayerWrapper() {

    /**
     * Created once in init and bound to playerView; doRelease releases it, and no code here builds
     * a new one.
     */
    private var exoPlayer: ExoPlayer
    /**
     * Lists all audio groups as one [index, id, language, label] array per group, filled by
     * doUpdateAudioTracks when playback starts; getAudioPIDs returns it as text.
     */
    @Volatile
    var audioTracksData: JSONArray? = null
        private set
    /**
     * Selected audio track data. onTracksChanged writes a flat array with four entries per
     * selected track, while doSetAudioPid writes one five-entry array; getCurrentAudioPID returns
     * whichever was written last.
     */
    @Volatile
    var currAudioTrackData: JSONArray? = null
        private set
    /**
     * Subtitle menu: entry 0 is the Disable item (index -1), followed by one entry per text group;
     * positions in this array are the ndx values that setSubtitlePID accepts.
     */
    @Volatile
    private var subtitleTracksData: JSONArray? = null
    /**
     * Raw ExoPlayer duration in ms, captured when playback starts. It can be C.TIME_UNSET, which
     * is negative, and getMediaLen clamps that to 0.
     */
    var currMediaDuration: Long = 0L
        private set
    /**
     * Written by both listener callbacks. Any state other than IDLE or ENDED sets it true, so
     * isPlaying() can report true while buffering.
     */
    private var isPlayingExo : Boolean = false
    /**
     * Last polled position in ms. It is updated every 500 ms while playing and reset to 0 by
     * clearData or when a poll finds playback not running.
     */
    private var currentPosition  = AtomicLong(0L)
    /**
     * Runs only the polling runnable. mainHandler, which also uses the main looper, runs the
     * posted commands.
     */
    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    private var currSubtitleTrackData: JSONArray? = null
    /**
     * Set by playVideo before the load runs and cleared by stop; release leaves it unchanged.
     */
    private var lastUrl: String? = null
    private var positionUpdateRunnable: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Player construction and listener registration happen here, so the instance accepts commands
     * as soon as it is constructed.
     */
    init {
        // In ON mode, extension renderers bundled with the app are used, but they rank after the
        // platform MediaCodec renderers.
        val renderersFactory = DefaultRenderersFactory(activity)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true) // Позволяет декодеру автоматически выбирать software декодирование, если аппаратное не поддерживается
        exoPlayer = ExoPlayer.Builder(activity, renderersFactory).build()
        // Binding the view here lets video and subtitles render as soon as a source is prepared.
        playerView.player = exoPlayer

        // Настройка субтитров
        playerView.subtitleView?.apply {
            // Embedded cue styling is ignored, so every subtitle uses the white text with black
            // outline set below.
            setApplyEmbeddedStyles(false)
            setBackgroundColor(Color.TRANSPARENT)
            setStyle(CaptionStyleCompat(
                Color.WHITE,                         // Цвет текста
                Color.TRANSPARENT,                   // Цвет фона
                Color.TRANSPARENT,                   // Цвет окна
                CaptionStyleCompat.EDGE_TYPE_OUTLINE, // Тип окаймления
                Color.BLACK,
                Typeface.DEFAULT
            ))
        }

        // Callbacks run on the player's application looper, so they are serialized with the
        // commands posted to mainHandler.
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // When playback starts, the posted updates read duration and tracks from a playing
                // player; then the page gets code 5 and position polling begins.
                if (isPlaying) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    updateMediaDuration()
                    updateAudioTracks()
                    updateSubtitles()
                    webView.evaluateJavascript("javascript:myStb.playerListener(5,'StartPlay');", null)
                    startPositionPolling()
                } else {
                    // On pause, stall or stop, the page gets code 6 and polling stops; the last
                    // polled position stays in currentPosition.
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    webView.evaluateJavascript("javascript:myStb.playerListener(6,'PausePlay');", null)
                    stopPositionPolling()
                }
                isPlayingExo = isPlaying
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // The raw Player state (1 IDLE, 2 BUFFERING, 3 READY, 4 ENDED) is forwarded as
                // 'MainState', so these codes do not collide with the codes 5 to 8 used for the
                // other events.
                webView.evaluateJavascript("javascript:myStb.playerListener($playbackState ,'MainState');", null)
                when (playbackState) {
                    // Idle or ended wipes all cached track, duration and position data, so the
                    // getters return null or 0 until the next playback start refills them.
                    Player.STATE_IDLE, Player.STATE_ENDED -> {
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        stopPositionPolling()
                        clearData()
                    }
                    else -> {
                        isPlayingExo = true
                    }
                }
            }

            // Clears the same state as IDLE/ENDED before reporting code 7. The player then moves
            // to IDLE, which runs the cleanup again.
            override fun onPlayerError(error: PlaybackException) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                stopPositionPolling()
                clearData()
                webView.evaluateJavascript("javascript:myStb.playerListener(7,'PlayError');", null)
            }

            // Runs on every track change, including selections made by setAudioPID or
            // setSubtitlePID, and rebuilds both 'current' arrays from what the selector chose.
            override fun onTracksChanged(tracks: Tracks) {
                updateCurrentAudioTrack(tracks)
                updateCurrentSubtitleTrack(tracks)
            }
            override fun onPositionDiscontinuity(reason: Int) {
                // Only seek discontinuities, such as a seekTo from setPosTime, are reported; auto
                // transitions and other reasons are ignored.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    webView.evaluateJavascript("javascript:myStb.playerListener(8,'Seek');", null)
                }
            }
        })
    }

    /**
     * Shared reset for idle, ended and error. It leaves lastUrl untouched, so getLastUrl still
     * returns the stream after a failure.
     */
    private fun clearData() {
        currAudioTrackData = null
        audioTracksData = null
        subtitleTracksData = null
        currSubtitleTrackData = null
        currMediaDuration = 0L
        currentPosition.set(0L)
        isPlayingExo = false
    }

    /**
     * Posting defers the read of currentTracks; when called from onIsPlayingChanged, it runs after
     * that callback returns.
     */
    fun updateAudioTracks() {
        mainHandler.post { doUpdateAudioTracks(this) }
    }

    fun updateMediaDuration() {
        mainHandler.post { doUpdateMediaDuration(this) }
    }

    private fun updateSubtitles() {
        mainHandler.post { doUpdateSubtitles(this) }
    }

    /**
     * Pulls a lowercase language code from a name. A trailing bracket tag wins; otherwise the
     * first standalone word of two or three letters is used; null, empty or no match gives 'NA'.
     * Example: 'Main [RU]' gives 'ru', and 'en-US' has no brackets, so the word boundary before
     * '-' makes the second pattern return 'en'.
     */
    private fun extractLanguage(name: String?): String {
        var lang = "NA"
        if (!name.isNullOrEmpty()) {
            // Вариант 1: ищем код в квадратных скобках, например [ru]
            val bracketLang = Regex("\\[([a-zA-Z]+)\\]$", RegexOption.IGNORE_CASE).find(name)
                ?.groupValues?.get(1)
            if (!bracketLang.isNullOrEmpty()) {
                lang = bracketLang.lowercase()
            } else {
                // Вариант 2: ищем отдельно стоящий код как 2-3 буквы
                val shortLang = Regex("\\b([a-z]{2,3})\\b", RegexOption.IGNORE_CASE).find(name)?.value
                if (!shortLang.isNullOrEmpty()) {
                    lang = shortLang.lowercase()
                }
            }
        }
        return lang
    }

    /**
     * Stopping first prevents two runnables from rescheduling themselves in parallel.
     */
    private fun startPositionPolling() {
        stopPositionPolling()
        positionUpdateRunnable = object : Runnable {
            override fun run() {
                // Reschedules itself only while playing with a known duration. The first time this
                // check fails, it zeroes the position and stops, so media with a C.TIME_UNSET
                // duration report position 0.
                if (exoPlayer.isPlaying && exoPlayer.duration != C.TIME_UNSET) {
                    val position = exoPlayer.currentPosition
                    currentPosition.set(if (position >= 0L) position else 0L)
                    handler.postDelayed(this, 500) // Обновление каждые 500 мс
                } else {
                    currentPosition.set(0L)
                }
            }
        }
        handler.post(positionUpdateRunnable!!)
    }

    private fun stopPositionPolling() {
        positionUpdateRunnable?.let {
            handler.removeCallbacks(it)
            positionUpdateRunnable = null
        }
    }

    /**
     * Builds the flat array from tracks the selector actually chose, with four entries per
     * selected track. Example: one selected track 0 with language 'ru' and no label yields [0, id,
     * 'RU', 'Track 0 - [RU]'].
     */
    private fun updateCurrentAudioTrack(tracks: Tracks) {
        val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        if (audioGroups.isEmpty()) {
            currAudioTrackData = null
            return
        }

        // Данные всех выбранных дорожек пишутся подряд в один плоский массив
        val audioTracks = JSONArray()
        for (group in audioGroups) {
            for (i in 0 until group.length) {
                if (group.isTrackSelected(i)) {
                    val language = group.getTrackFormat(i).language
                    val trackId = group.getTrackFormat(i).id
                    audioTracks.apply {
                        // This is the position inside its group, not the group position used by
                        // audioTracksData.
                        put(i) // Индекс трека
                        // A null format id becomes the text 'null' here.
                        put(trackId.toString())
                        val lan = language?.uppercase() ?: "NA"
                        put(lan)
                        val label = group.getTrackFormat(i).label ?: "Track $i"
                        put("$label - [${lan.uppercase()}]")
                    }
                }
            }
        }
        currAudioTrackData = audioTracks
    }

    /**
     * Uses the same flat layout as the audio version, for selected text tracks. If there are no
     * text groups, the result is the four-entry Disable item [-1, '-1', 'OFF', 'Disable'].
     */
    private fun updateCurrentSubtitleTrack(tracks: Tracks) {
        val textGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        if (textGroups.isEmpty()) {
            val singleTrackInfo = JSONArray().apply {
                put(-1) // Индекс
                put("-1")
                put("OFF")
                put("Disable")
            }
            currSubtitleTrackData = singleTrackInfo
            return
        }

        // Данные всех выбранных дорожек пишутся подряд в один плоский массив
        var subtitleTracks = JSONArray()
        for (group in textGroups) {
            for (i in 0 until group.length) {
                if (group.isTrackSelected(i)) {
                    val language = group.getTrackFormat(i).language
                    val trackId = group.getTrackFormat(i).id
                    subtitleTracks.apply {
                        put(i) // Индекс трека
                        put(trackId.toString())
                        val lan = language?.uppercase() ?: "NA"
                        put(lan)
                        val label = group.getTrackFormat(i).label ?: "Track $i"
                        put("$label - [${lan.uppercase()}]")
                    }
                }
            }
        }
        // Text groups can exist with nothing selected, for example after doUpdateSubtitles
        // disables the text type; that case also falls back to the Disable item.
        val size = subtitleTracks.length()
        if (size < 1) {
            subtitleTracks = JSONArray().apply {
                put(-1) // Индекс
                put("-1")
                put("OFF")
                put("Disable")
            }
        }
        currSubtitleTrackData = subtitleTracks
    }

    /**
     * Lists every audio group, not only the selected ones, and describes each by its first format.
     * The index is the group's position, which is the pid that setAudioPID expects.
     */
    private fun doUpdateAudioTracks(exWr : DmExoPlayerEx) {
        val tracks = exWr.exoPlayer.currentTracks
        val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        val audioTracks = JSONArray()
        var index = 0
        for (group in audioGroups) {
                    val trackInfo = JSONArray().apply {
                        put(index) // Индекс трека
                        val trackId = group.getTrackFormat(0).id
                        put(trackId)
                        val language = try {
                            group.getTrackFormat(0).language?.uppercase() ?: "NA"
                        } catch (e: Exception) {
                            "NA"
                        }
                        put(language)
                        val label = group.getTrackFormat(0).label ?: "Track $index"
                        put("$label - [${language}]")
                    }
                    audioTracks.put(trackInfo)
                    index++
        }
        exWr.audioTracksData = audioTracks
    }

    /**
     * Runs on the main thread when playback starts; the value stays C.TIME_UNSET if the player
     * does not yet know the duration.
     */
    private fun doUpdateMediaDuration(exWr : DmExoPlayerEx) {
        exWr.currMediaDuration = exWr.exoPlayer.duration
    }

    /**
     * Rebuilds the subtitle menu with Disable first and then one entry per text group, each
     * described by its first format. It then turns text tracks off, so each playback start begins
     * with subtitles disabled and the current entry set to menu item 0.
     */
    private fun doUpdateSubtitles(exWr : DmExoPlayerEx) {
        try {
            val trackSelector = exWr.exoPlayer.trackSelector
            if (trackSelector == null) {
                Log.e("ExoPlayer", "TrackSelector is null, cannot update subtitles")
                return
            }
            val tracks = exWr.exoPlayer.currentTracks
            val textGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
            val subtitleTracks = JSONArray()
            var index = 0
            // Добавляем опцию "Disable"
            subtitleTracks.put(
                JSONArray().apply {
                    put(-1) // Индекс
                    put("-1")
                    put("OFF")
                    put("Disable")
                }
            )
            // Собираем все текстовые треки
            for (group in textGroups) {
                val trackInfo = JSONArray().apply {
                    put(index) // Индекс трека
                    put(group.getTrackFormat(0).id)
                    val language = group.getTrackFormat(0).language?.uppercase() ?: "NA"
                    put(language)
                    val label = group.getTrackFormat(0).label ?: "Track $index"
                    put("$label - [${language}]")
                }
                subtitleTracks.put(trackInfo)
                index++
            }

            exWr.subtitleTracksData = subtitleTracks

            // Disabling the whole text type overrides any earlier subtitle choice;
            // doSetSubtitlePid turns it back on when a track is chosen.
            val builder = trackSelector.parameters.buildUpon()
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            trackSelector.setParameters(builder.build())
            // Item 0 is the Disable entry added above.
            exWr.currSubtitleTrackData = exWr.subtitleTracksData?.getJSONArray(0)
            if (exWr.currSubtitleTrackData == null) {
                val singleTrackInfo = JSONArray().apply {
                    put(-1) // Индекс
                    put("-1")
                    put("OFF")
                    put("Disable")
                }
                exWr.currSubtitleTrackData = singleTrackInfo
            }

        } catch (e: Exception) {
            Log.e("VLCPlayer", "Ошибка обновления субтитров: ${e.message}", e)
        }
    }

    /**
     * Sets keep-screen-on immediately instead of waiting for onIsPlayingChanged, then resumes from
     * the current position.
     */
    private fun doContinuePlay(exWr: DmExoPlayerEx) {
        try {
            exWr.activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            exWr.exoPlayer.play()
        } catch (e: Exception) {
            Log.e("ExoPlayer", "Ошибка продолжения воспроизведения: ${e.message}", e)
        }
    }

    /**
     * Switches audio to the group at pid, its position in audioTracksData; out-of-range values
     * become 0, so with 3 groups, pid 5 selects group 0. The override picks track 0 of that group.
     * currAudioTrackData gets a five-entry array ending in an empty object until onTracksChanged
     * rewrites it in the flat layout.
     */
    private fun doSetAudioPid(pid : Int) {
        try {
            val tracks = exoPlayer.currentTracks
            val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            if (audioGroups.isEmpty()) {
                Log.e("ExoPlayer", "Нет доступных аудиодорожек")
                return
            }

            val atracks = JSONArray()
            audioGroups.forEachIndexed { index, group ->
                val language = group.getTrackFormat(0).language ?: "NA"
                val trackInfo = JSONObject().apply {
                    put("index", index)
                    put("id", group.getTrackFormat(0).id ?: "null")
                    put("language", language.uppercase())
                    put("name", "${group.getTrackFormat(0).label ?: "Track $index"} - [${language.uppercase()}]")
                }
                atracks.put(trackInfo)
            }

            // Ограничиваем audioIndex допустимыми значениями
            val validIndex = if (pid in 0 until audioGroups.size) pid else 0

            val selectedGroup = audioGroups[validIndex]
            // setOverrideForType replaces any existing audio override, so only one audio group is
            // forced at a time.
            val override = TrackSelectionOverride(selectedGroup.mediaTrackGroup, listOf(0))
            exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
                .setOverrideForType(override)
                .build()

            val cData = JSONArray()

            val language = selectedGroup.getTrackFormat(0).language
            // The language code is normalized through extractLanguage and uppercased; a null
            // language gives 'NA'.
            val lan = (if (language != null) extractLanguage(language) else "NA").uppercase()
            val label = (selectedGroup.getTrackFormat(0).label ?: "Track $validIndex") + " - [" + lan + "]"

            cData.put(validIndex) // Индекс
            // A null id falls back to the group index as text.
            cData.put(selectedGroup.getTrackFormat(0).id ?: validIndex.toString())
            cData.put(lan)
            cData.put(label)
            cData.put(JSONObject())
            currAudioTrackData = cData

        } catch (e: Exception) {
            Log.e("ExoPlayer", "Ошибка установки аудиодорожки: ${e.message}", e)
        }
    }

    /**
     * Chooses the source by the suffix of the URL path. A path ending in .m3u8 goes through an
     * explicit HLS factory, and anything else goes through setMediaItem with the player's default
     * source handling. Example: a URL whose path is '/live/index.m3u8' counts as HLS even with a
     * query string, since only the path is checked.
     */
    private fun doPlayVideo(exWr : DmExoPlayerEx, url: String) {
        try {
            exWr.activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val dataSourceFactory = DefaultDataSource.Factory(exWr.activity)
            val mediaItem = MediaItem.fromUri(url)

            // Uri.path is null for opaque URIs, so the raw string is checked instead.
            val path: String = Uri.parse(url).path ?: url
            if (path.endsWith(".m3u8")) {
                val mediaSource =
                    HlsMediaSource.Factory(dataSourceFactory)
                        .setAllowChunklessPreparation(false)
                        .createMediaSource(mediaItem)
                exWr.exoPlayer.setMediaSource(mediaSource)
            } else {
                exWr.exoPlayer.setMediaItem(mediaItem)
            }
            exWr.exoPlayer.prepare()
            // Playback begins once the player is prepared; the listener then reports code 5 and
            // fills the caches.
            exWr.exoPlayer.setPlayWhenReady(true)
        } catch (e: Exception) {
            Log.e("ExoPlayer", "Ошибка воспроизведения: ${e.message}", e)
        }
    }

    /**
     * stop() moves the player to IDLE, which triggers clearData through the listener.
     */
    private fun doStop(exWr: DmExoPlayerEx) {
        try {
            exWr.exoPlayer.stop()
            exWr.activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            Log.e("ExoPlayer", "Ошибка остановки: ${e.message}", e)
        }
    }

    /**
     * Pausing fires onIsPlayingChanged(false), which reports code 6 and stops polling.
     */
    private fun doPause(exWr : DmExoPlayerEx) {
        try {
            exWr.exoPlayer.pause()
            exWr.activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            Log.e("ExoPlayer", "Ошибка паузы: ${e.message}", e)
        }
    }

    /**
     * Stops the player unless it has already ended, clears its media items, detaches the view so
     * it no longer holds the player, then releases the player and drops keep-screen-on.
     */
    private fun doRelease(exWr: DmExoPlayerEx) {
        try {
            if (exWr.exoPlayer.playbackState != Player.STATE_ENDED) {
                exWr.exoPlayer.stop()
            }
            exWr.exoPlayer.clearMediaItems()
            playerView.player = null
            exWr.exoPlayer.release()
            exWr.activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            Log.e("ExoPlayer", "Failed to release ExoPlayer: ${e.message}", e)
        }
    }

    override fun reattachViews() {}

    /**
     * pid is a group position in audioTracksData; the switch runs later on the main thread.
     */
    override fun setAudioPID(pid: Int) {
        mainHandler.post { doSetAudioPid(pid) }
    }

    /**
     * Returns null until a playback start has filled the list, and again after clearData.
     */
    override fun getAudioPIDs() : String? {
        return audioTracksData?.toString()
    }

    override fun getCurrentAudioPID(): String? {
        return currAudioTrackData?.toString()
    }

    override fun setAspectRatio(aspectRatio: Int) {
        mainHandler.post { doSetAspectRatio(this, aspectRatio) }
    }

    /**
     * ndx is a position in the subtitle menu: 0 is Disable, and any n of 1 or more is text group
     * n-1.
     */
    override fun setSubtitlePID(ndx: Int) {
        mainHandler.post { doSetSubtitlePid(this, ndx) }
    }

    override fun getSubtitlePIDs(): String? {
        return subtitleTracksData?.toString()
    }

    override fun playVideo(url: String) {
        // Recorded immediately, before the posted load runs, so getLastUrl reflects the request
        // even if loading fails.
        lastUrl = url
        mainHandler.post { doPlayVideo(this, url) }
    }

    override fun getCurrentSubtitlePID(): String? {
        return currSubtitleTrackData?.toString()
    }

    override fun stop() {
        lastUrl = null
        mainHandler.post { doStop(this) }
    }

    override fun release() {
        mainHandler.post { doRelease(this) }
    }

    /**
     * Returns the shared static list, not a copy.
     */
    override fun getAspectModeList(): JSONArray {
        return aspectModeList
    }

    /**
     * Indexes outside 0 to 4 return null; doSetAspectRatio maps null to FIT.
     */
    @Throws(JSONException::class)
    override fun getAspectModeByIndex(index: Int): JSONObject? {
        if (index >= 0 && index < aspectModeList.length()) {
            return aspectModeList.getJSONObject(index)
        }
        return null
    }

    /**
     * Reads the polled value, so during playback it can lag the player by up to 500 ms.
     */
    override fun getCurrentPosition(): Long {
        return currentPosition.get()
    }

    /**
     * The seek runs on the main thread, and a seek then triggers code 8 through
     * onPositionDiscontinuity.
     */
    override fun setPosTime(milliseconds: Long) {
        mainHandler.post { doSeekTo(this, milliseconds) }
    }

    private fun doSeekTo(exWr : DmExoPlayerEx, milliseconds: Long) {
        exWr.exoPlayer.seekTo(milliseconds)
    }

    override fun isPlaying(): Boolean {
        return isPlayingExo
    }

    override fun getLastUrl(): String? {
        return lastUrl
    }

    override fun pause() {
        mainHandler.post { doPause(this) }
    }

    /**
     * An unknown duration, C.TIME_UNSET, is negative and reads as 0.
     */
    override fun getMediaLen(): Long {
        return if (currMediaDuration < 0L) 0L else currMediaDuration
    }

    override fun continuePlay() {
        mainHandler.post { doContinuePlay(this) }
    }

    /**
     * Logs every non-secure, non-tunneling decoder the device reports for each listed MIME type; a
     * failing query is logged and the loop moves on to the next type.
     */
    override fun logAvailableDecoders() {
        val audioMimes = listOf(
            "audio/mpeg",
            "audio/mpeg-L1",
            "audio/mpeg-L2",
            "audio/ac3",
            "audio/eac3",
            "audio/eac3-joc",
            "audio/dts",
            "audio/dts-hd",
            "audio/opus",
            "audio/vorbis",
            "audio/aac",
            "audio/flac",
            "audio/pcm",
            "audio/alac",
        )

        val videoMimes = listOf(
            "video/mpeg2",
            "video/avc",
            "video/hevc",
            "video/vp8",
            "video/vp9",
            "video/av1",
            "video/mp4v-es",
            "video/theora"
        )

        val allMimes = audioMimes + videoMimes

        allMimes.forEach { mime ->
            try {
                val decoders = MediaCodecUtil.getDecoderInfos(mime, false, false)
                decoders.forEach {
                    Log.d("CODEC", "MIME: $mime -> decoder: ${it.name}")
                }
            } catch (e: Exception) {
                Log.e("CODEC", "Error for $mime", e)
            }
        }
    }

    companion object {
        /**
         * Each entry's code equals its position, which is the index setAspectRatio takes;
         * internalValue is the PlayerView resize mode that gets applied.
         */
        private val aspectModeList: JSONArray = JSONArray().apply {
            put(
                JSONObject().apply {
                    put("code", 0)
                    put("command", "RESIZE_MODE_FIT")
                    put("name", "FIT")
                    put("internalValue", AspectRatioFrameLayout.RESIZE_MODE_FIT)
                }
            )
            put(
                JSONObject().apply {
                    put("code", 1)
                    put("command", "RESIZE_MODE_FILL")
                    put("name", "FILL")
                    put("internalValue", AspectRatioFrameLayout.RESIZE_MODE_FILL)
                }
            )
            put(
                JSONObject().apply {
                    put("code", 2)
                    put("command", "RESIZE_MODE_FIXED_WIDTH")
                    put("name", "FIXED WIDTH")
                    put("internalValue", AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH)
                }
            )
            put(
                JSONObject().apply {
                    put("code", 3)
                    put("command", "RESIZE_MODE_FIXED_HEIGHT")
                    put("name", "FIXED HEIGHT")
                    put("internalValue", AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT)
                }
            )
            put(
                JSONObject().apply {
                    put("code", 4)
                    put("command", "RESIZE_MODE_ZOOM")
                    put("name", "ZOOM")
                    put("internalValue", AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
                }
            )
        }

        /**
         * An out-of-range index and a lookup error both fall back to RESIZE_MODE_FIT.
         */
        private fun doSetAspectRatio(exWr : DmExoPlayerEx, aspectRatio: Int) {
            try {
                val aspectMode = exWr.getAspectModeByIndex(aspectRatio)
                if (aspectMode != null) {
                    val internalValue = aspectMode.getInt("internalValue")
                    exWr.playerView.resizeMode = internalValue
                } else {
                    exWr.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT // Значение по умолчанию
                }
            } catch (e: Exception) {
                Log.e("ExoPlayer", "Ошибка установки AspectRatio: ${e.message}", e)
                exWr.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT // Значение по умолчанию
            }
        }

        /**
         * Resolves ndx to a menu entry and takes its stored group index. It then either disables
         * text tracks (-1) or enables text and overrides the selection to track 0 of that group.
         * Example: with groups A and B, the menu is [Disable, A(0), B(1)]; ndx 2 reads entry B,
         * whose trackIndex 1 picks textGroups[1]. Indexes refer to the groups as they were when
         * the menu was built.
         */
        private fun doSetSubtitlePid(exWr : DmExoPlayerEx, ndx : Int) {
            try {
                val subtitleData = exWr.subtitleTracksData
                if (subtitleData == null || ndx < 0 || ndx >= subtitleData.length()) {
                    Log.e("ST_VLCPlayer", "Недопустимый индекс дорожки субтитров: $ndx или subtitleTracksData пуст")
                    return
                }
                val trackInfo = subtitleData.getJSONArray(ndx)
                val trackIndex = trackInfo.getInt(0)

                val tracks = exWr.exoPlayer.currentTracks
                val textGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
                // The Disable entry gets through even when there are no text groups.
                if (textGroups.isEmpty() && trackIndex != -1) {
                    Log.e("ST_EXOlayer", "Нет доступных субтитров")
                    return
                }

                val trackSelector = exWr.exoPlayer.trackSelector
                if (trackSelector == null) {
                    Log.e("ST_EXOlayer", "TrackSelector is null, невозможно установить субтитры")
                    return
                }

                // Создаем новые параметры для TrackSelector
                val parametersBuilder = trackSelector.parameters.buildUpon()
                if (trackIndex == -1) {
                    parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    trackSelector.setParameters(parametersBuilder.build())
                } else {
                    if (trackIndex < 0 || trackIndex >= textGroups.size) {
                        Log.e("ST_EXOlayer", "Недопустимый индекс субтитров: $trackIndex, доступно групп: ${textGroups.size}")
                        return
                    }

                    val selectedGroup = textGroups[trackIndex]
                    val format = selectedGroup.getTrackFormat(0) // Используем первую дорожку в группе
                    val mimeType = format.sampleMimeType

                    // Проверяем, является ли формат текстовым
                    if (mimeType?.startsWith("text/") == true || mimeType?.startsWith("application/") == true) {
                        val override = TrackSelectionOverride(
                            selectedGroup.mediaTrackGroup,
                            listOf(0)
                        )
                        parametersBuilder
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setOverrideForType(override)
                        trackSelector.setParameters(parametersBuilder.build())
                    } else {
                        Log.e("ST_EXOlayer", "Формат субтитров не поддерживается: $mimeType")
                        return
                    }
                }
                // The current entry is updated only after the selector parameters are applied;
                // every early return leaves it as it was.
                exWr.currSubtitleTrackData = exWr.subtitleTracksData?.getJSONArray(ndx)
            } catch (e: Exception) {
                Log.e("ST_EXOlayer", "Ошибка установки субтитров: ${e.message}", e)
            }
        }

    }
}
