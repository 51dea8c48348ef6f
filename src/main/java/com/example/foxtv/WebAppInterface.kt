/*
 * Exposes player, window and settings controls to JavaScript running in a WebView, so each
 * annotated method can be called from the page. The WebView calls these methods on its own
 * background thread. Calls that change views, finish the activity or start playback are therefore
 * posted to the main looper through mainHandler. Simple getters and several setters go straight to
 * the current DmPlayerWrapper on the calling thread. The wrapper can be swapped at runtime, and
 * settings are kept as strings in the private SharedPreferences file app_preferences.
 */
package com.example.foxtv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.media3.common.util.UnstableApi

import org.json.JSONArray
import org.json.JSONObject

import kotlin.experimental.xor

/**
 * Apart from the player reference, this class keeps nothing of its own. MainActivity supplies
 * window layout, fullscreen, player switching and settings application, and this class only
 * forwards calls to it.
 */
@UnstableApi
class WebAppInterface(
    private val context: MainActivity, // Контекст MainActivity
    private var playerWrapper: DmPlayerWrapper, // Абстрактный класс для управления плеером
    private var webView: WebView // Ссылка на WebView
) {
    /**
     * Handler bound to the main looper, used to move work off the JavaScript bridge thread. Posted
     * work runs later, so the JavaScript caller never receives its result or its error.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    // Ключ для XOR-шифрования
    private val xorKey = "XOR_KEY_PLACEHOLDER"

    // Функция для шифрования данных с использованием XOR-cipher
    private fun encryptValue(value: String): String {
        // XORs each UTF-8 byte of the input with the key byte at the same index modulo the key
        // length, then Base64-encodes the result. With a 4-byte key, input byte 5 uses key byte 1.
        // On any exception it logs and returns the input unchanged.
        return try {
            val bytes = value.toByteArray()
            val keyBytes = xorKey.toByteArray()
            val encryptedBytes = ByteArray(bytes.size)

            for (i in bytes.indices) {
                encryptedBytes[i] = bytes[i] xor keyBytes[i % keyBytes.size]
            }

            Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.e("WebAppInterface", "Ошибка шифрования: ${e.message}", e)
            value // Возвращаем исходное значение в случае ошибки
        }
    }

    // Функция для дешифрования данных
    private fun decryptValue(encryptedValue: String): String? {
        // Reverses encryptValue by Base64-decoding the text and XORing it with the same repeating
        // key. Malformed Base64 throws, and that is logged and turned into null rather than the
        // input.
        return try {
            val encryptedBytes = Base64.decode(encryptedValue, Base64.DEFAULT)
            val keyBytes = xorKey.toByteArray()
            val decryptedBytes = ByteArray(encryptedBytes.size)

            for (i in encryptedBytes.indices) {
                decryptedBytes[i] = (encryptedBytes[i] xor keyBytes[i % keyBytes.size]).toByte()
            }

            String(decryptedBytes)
        } catch (e: Exception) {
            Log.e("WebAppInterface", "Ошибка дешифрования: ${e.message}", e)
            null // Возвращаем null в случае ошибки
        }
    }




    /**
     * Runs on the main thread in the order stop, release, finish. If stop or release throws, the
     * later steps are skipped and the activity stays open, leaving only a log entry.
     */
    @JavascriptInterface
    fun closeApp() {
        mainHandler.post {
            try {
                playerWrapper.stop()
                playerWrapper.release()
                context.finish()
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Ошибка при закрытии приложения: ${e.message}", e)
            }
        }
    }

    /**
     * These PID accessors call the wrapper directly on the bridge thread, not through mainHandler.
     * They return whatever text the current wrapper produces, including null.
     */
    @JavascriptInterface
    fun getCurrentAudioPID(): String? {
        return playerWrapper.getCurrentAudioPID()
    }

    @JavascriptInterface
    fun getCurrentSubtitlePID(): String? {
        return playerWrapper.getCurrentSubtitlePID()
    }

    @JavascriptInterface
    fun getAudioPIDs(): String? {
        return playerWrapper.getAudioPIDs()
    }

    @JavascriptInterface
    fun getSubtitlePIDs(): String? {
        return playerWrapper.getSubtitlePIDs()
    }

    /**
     * Passes the index straight through with no range check here.
     */
    @JavascriptInterface
    fun setAudioPID(pid: Int) {
        playerWrapper.setAudioPID(pid)
    }

    @JavascriptInterface
    fun setSubtitlePID(pid: Int) {
        playerWrapper.setSubtitlePID(pid)
    }



    /**
     * Window geometry changes touch views, so they are posted to the main thread; the coordinates
     * are forwarded unchanged.
     */
    @JavascriptInterface
    fun setVideoWinPosSize(x: Int, y: Int, width: Int, height: Int) {
        mainHandler.post { context.setVideoWinPosSize(x, y, width, height) }
    }

    @JavascriptInterface
    fun setVideoWinPosAcWeb(webX: Int, webY: Int, webWidth: Int, webHeight: Int) {
        mainHandler.post { context.setVideoWinPosAcWeb(webX, webY, webWidth, webHeight) }
    }

    @JavascriptInterface
    fun switchFullScr(tfs: Int) {
        // Only 1 selects fullscreen; 0, 2 or any other value selects windowed mode.
        val fullscreen = (tfs == 1)
        mainHandler.post { context.switchFullscreen(fullscreen) }
    }

    @JavascriptInterface
    fun setAspectRatio(aspectRatio: Int) {
        playerWrapper.setAspectRatio(aspectRatio)
    }

    @JavascriptInterface
    fun playVideo(url: String) {
        mainHandler.post {
            try {
                playerWrapper.playVideo(url)
                // After the URL is handed to the wrapper, the EXO player type reapplies the
                // activity's current fullscreen or window layout. Other player types skip this
                // step.
                if (context.currentPlayerType == "EXO") {
                    if (context.isFullscreen()) {
                        context.applyFullScreenMode()
                    } else {
                        context.applyWindowMode()
                    }
                }
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Ошибка воспроизведения: ${e.message}", e)
            }
        }
    }

    @JavascriptInterface
    fun switchPlayer(playerType: String) {
        // The second argument is always false for switches requested from the page.
        mainHandler.post { context.switchPlayer(playerType, false) }
    }

    @JavascriptInterface
    fun showSupportedCodecs() {
        playerWrapper.logAvailableDecoders()
    }

    @JavascriptInterface
    fun stop() {
        playerWrapper.stop()
    }

    @JavascriptInterface
    fun pause() {
        playerWrapper.pause()
    }

    @JavascriptInterface
    fun continuePlay() {
        playerWrapper.continuePlay()
    }

    @JavascriptInterface
    fun getMediaLen(): Long {
        return playerWrapper.getMediaLen()
    }

    @JavascriptInterface
    fun getCurrPosTime(): Long {
        return playerWrapper.getCurrentPosition()
    }

    @JavascriptInterface
    fun setPosTime(milliseconds: Long) {
        playerWrapper.setPosTime(milliseconds)
    }

    @JavascriptInterface
    fun isPlaying(): Boolean {
        return playerWrapper.isPlaying()
    }

    @JavascriptInterface
    fun getPosPercentEx(): Int {
        // Returns progress in hundredths of a percent: 30000 ms into a 120000 ms item gives 0.25 ×
        // 10000 = 2500. Position and length come from two separate wrapper calls.
        val currentTime = playerWrapper.getCurrentPosition()
        val duration = playerWrapper.getMediaLen()
        // A zero or negative length yields 0 instead of an infinite, NaN or negative ratio.
        return if (duration > 0) {
            // Умножаем значение на 10000 и округляем до целого
            Math.round((currentTime.toDouble() / duration) * 10000).toInt()
        } else {
            0 // Если длительность неизвестна, возвращаем 0
        }
    }

    @JavascriptInterface
    fun getAspectModeList(): String? {
        // Serialises the wrapper's JSONArray to text for JavaScript. Any exception becomes null,
        // so the page must treat null as no list.
        return try {
            playerWrapper.getAspectModeList().toString()
        } catch (e: Exception) {
            Log.e("WebAppInterface", "Ошибка получения списка режимов AspectRatio: ${e.message}", e)
            null
        }
    }

    @JavascriptInterface
    fun getAndroPlSettings(): String {
        // Reads the raw stored string under androPlSettings, so a missing key yields an empty
        // string.
        return getPreference("androPlSettings")
    }


    @JavascriptInterface
    fun saveAndroPlSettings(valStr: String) {
        // Nothing is written here; the text is handed to the activity on the main thread, which
        // decides how to apply it.
        mainHandler.post { context.aplyAndroPlSettings(valStr) }
    }

    @JavascriptInterface
    fun getAudioDAID(): String {
        return context.getAudioDAID()
    }

    @JavascriptInterface
    fun enableWebBackHandling(enabled: Int) {
        // Only 1 enables web-side back handling; any other value disables it.
        mainHandler.post { context.enableWebBackHandling(enabled == 1) }
    }

    @JavascriptInterface
    fun getAllPreferences(): String? {
        return try {
            val sharedPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
            val allPreferences = sharedPreferences.all
            // Building a JSONObject from the map keeps each stored value's type. Strings written
            // by setPreference appear as JSON strings.
            val jsonObject = JSONObject(allPreferences)
            jsonObject.toString()
        } catch (e: Exception) {
            Log.e("WebAppInterface", "Ошибка получения всех настроек: ${e.message}", e)
            null
        }
    }

    @JavascriptInterface
    fun setPreference(key: String, value: String) {
        // The write is posted, so a getPreference call made just after it on the bridge thread can
        // run first and still see the old value. apply() then persists to disk asynchronously.
        mainHandler.post {
            try {
                context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putString(key, value)
                    .apply()
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Ошибка сохранения настройки: ${e.message}", e)
            }
        }
    }

    @JavascriptInterface
    fun reattachPlayerViews() {
        mainHandler.post {
            try {
                playerWrapper.reattachViews()
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Ошибка перепривязки видеоокна: ${e.message}", e)
            }
        }
    }


    // Метод для получения значения настройки (без проверки на соответствие типу)
    @JavascriptInterface
    fun getPreference(key: String): String {
        // Returns the stored string as it is, with no decoding, and a missing key gives the empty
        // default. A value of a non-string type under the key makes getString throw, which is
        // logged and also yields an empty string.
        return try {
            val encryptedValue = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .getString(key, "")
            // getString is declared nullable, so this check keeps the non-null String return type.
            if (encryptedValue == null) {
                ""
            } else {
                encryptedValue // Возвращаем значение как есть
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "Ошибка получения настройки: ${e.message}", e)
            ""
        }
    }

    // Метод для получения значения настройки с учетом типа данных (для внутреннего использования в Kotlin)
    @Suppress("unused")
    fun getPreferenceTyped(key: String): Any? {
        // Missing keys give null. A value of a non-string type makes getString throw, which the
        // outer catch logs and turns into null.
        return try {
            val encryptedValue = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .getString(key, null)
            if (encryptedValue == null) {
                null
            } else {
                try {
                    // The value is read as an optional envelope with data and type fields. Text
                    // that is not a JSON object, or an object without data, is returned as the raw
                    // string. An object without type returns data as org.json parsed it.
                    val jsonObject = JSONObject(encryptedValue)
                    if (jsonObject.has("data")) {
                        val data = jsonObject.get("data")
                        if (jsonObject.has("type")) {
                            val type = jsonObject.getString("type")
                            // Numbers convert by truncation, so {"type":"Int","data":3.9} yields 3
                            // and {"type":"Int","data":"42"} yields 42. Text that does not parse,
                            // or an unknown type name, is logged and yields null.
                            when (type) {
                                "String" -> data.toString()
                                "Int" -> when (data) {
                                    is Int -> data
                                    is Long -> data.toInt()
                                    is Double -> data.toInt()
                                    is String -> data.toIntOrNull() ?: run {
                                        Log.e("WebAppInterface", "Ошибка преобразования в Int: key=$key, data=$data")
                                        null
                                    }
                                    else -> {
                                        Log.e("WebAppInterface", "Неподдерживаемый тип для Int: key=$key, data=$data")
                                        null
                                    }
                                }
                                "Long" -> when (data) {
                                    is Long -> data
                                    is Int -> data.toLong()
                                    is Double -> data.toLong()
                                    is String -> data.toLongOrNull() ?: run {
                                        Log.e("WebAppInterface", "Ошибка преобразования в Long: key=$key, data=$data")
                                        null
                                    }
                                    else -> {
                                        Log.e("WebAppInterface", "Неподдерживаемый тип для Long: key=$key, data=$data")
                                        null
                                    }
                                }
                                "Float" -> when (data) {
                                    is Float -> data
                                    is Double -> data.toFloat()
                                    is Int -> data.toFloat()
                                    is Long -> data.toFloat()
                                    is String -> data.toFloatOrNull() ?: run {
                                        Log.e("WebAppInterface", "Ошибка преобразования в Float: key=$key, data=$data")
                                        null
                                    }
                                    else -> {
                                        Log.e("WebAppInterface", "Неподдерживаемый тип для Float: key=$key, data=$data")
                                        null
                                    }
                                }
                                "Boolean" -> when (data) {
                                    is Boolean -> data
                                    is String -> when (data) {
                                        "true" -> true
                                        "false" -> false
                                        else -> {
                                            // Only the exact lowercase strings true and false are
                                            // accepted; any other spelling reaches this log and
                                            // gives null.
                                            Log.e("WebAppInterface", "Ошибка преобразования в Boolean: key=$key, data=$data")
                                            null
                                        }
                                    }
                                    else -> {
                                        Log.e("WebAppInterface", "Неподдерживаемый тип для Boolean: key=$key, data=$data")
                                        null
                                    }
                                }
                                "Object" -> {
                                    // Object and Array need nested JSON rather than a string
                                    // holding JSON text; otherwise the value is rejected with
                                    // null.
                                    if (data is JSONObject) {
                                        data
                                    } else {
                                        Log.e("WebAppInterface", "Данные не являются объектом: key=$key, data=$data")
                                        null
                                    }
                                }
                                "Array" -> {
                                    if (data is JSONArray) {
                                        data
                                    } else {
                                        Log.e("WebAppInterface", "Данные не являются массивом: key=$key, data=$data")
                                        null
                                    }
                                }
                                else -> {
                                    Log.e("WebAppInterface", "Неподдерживаемый тип: key=$key, type=$type")
                                    null
                                }
                            }
                        } else {
                            // Тип данных отсутствует, возвращаем значение как есть
                            data
                        }
                    } else {
                        // Поле "data" отсутствует, возвращаем значение как есть
                        encryptedValue
                    }
                } catch (e: Exception) {
                    // Не JSON-строка, возвращаем значение как есть
                    encryptedValue
                }
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "Ошибка получения настройки: ${e.message}", e)
            null
        }
    }

    /**
     * Only swaps the reference used by later bridge calls; it does not stop or release the
     * previous wrapper.
     */
    fun updatePlayerWrapper(newPlayerWrapper: DmPlayerWrapper) {
        this.playerWrapper = newPlayerWrapper
    }
}
