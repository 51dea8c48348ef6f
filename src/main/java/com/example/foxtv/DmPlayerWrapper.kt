/*
 * Declares the player operations the app drives without knowing which concrete player is behind
 * them. These cover loading a URL, pausing, resuming, seeking in milliseconds, aspect-ratio modes,
 * choosing audio and subtitle tracks by PID, and reattaching views. It holds no state, and every
 * behaviour comes from the subclass.
 */
package com.example.foxtv

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class DmPlayerWrapper {
    abstract fun setPosTime(milliseconds: Long)
    abstract fun stop()

    abstract fun logAvailableDecoders()

    abstract fun getAspectModeList() : JSONArray

    /**
     * Declared to throw JSONException and may also return null, so callers must handle both
     * outcomes.
     */
    @Throws(JSONException::class)
    abstract fun getAspectModeByIndex(index: Int): JSONObject?

    abstract fun setAspectRatio(aspectRatio: Int)

    abstract fun playVideo(url: String)

    abstract fun release()

    abstract fun isPlaying(): Boolean

    abstract fun pause()

    abstract fun continuePlay()

    abstract fun reattachViews()

    abstract fun getMediaLen(): Long

    abstract fun getCurrentPosition(): Long


    abstract fun getAudioPIDs(): String?

    abstract fun getSubtitlePIDs(): String?

    abstract fun getCurrentAudioPID(): String?

    abstract fun getCurrentSubtitlePID(): String?

    abstract fun setAudioPID(pid: Int)

    abstract fun setSubtitlePID(pid: Int)

    abstract fun getLastUrl(): String?

}
