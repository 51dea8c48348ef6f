package com.example.foxtv

import android.webkit.JavascriptInterface
import androidx.media3.common.util.UnstableApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The README's start command, not a test (surefire runs it only by name): starts MainActivity under
 * Robolectric, serves src/test/resources/media on 127.0.0.1:8000, then plays the page's part from
 * the file of bridge calls named by -Dcalls, one a line: a bridge method and its arguments, or
 * `wait MS`, `back`, `screen`. Prints each call's answer, every script the app sends the page and
 * the app's own log lines, in order.
 */
@UnstableApi
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PageScript {
    @Test
    fun run() {
        // Fixed port, so a calls file can name media URLs.
        val server = Page.serveMedia(8000)
        val page = Page()
        var heard = 0
        var logged = 0
        // The calls property must be set; without it File gets null and throws.
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val name = line.substringBefore(' ')
            // Empty when the line has no space.
            val rest = line.substringAfter(' ', "").trim()
            when (name) {
                "wait" -> page.run(rest.toLong())
                "back" -> {
                    page.back()
                    println("= Back keys the page got: ${RecordingWebView.keys.size}; finishing=${page.activity.isFinishing}")
                }
                "screen" -> println("= " + page.screen())
                else -> println("= " + call(page, name, rest))
            }
            // heard and logged mark what was already printed, so each line shows only new output.
            while (heard < page.scripts.size) println("page <- " + page.scripts[heard++])
            val logs = ShadowLog.getLogs()
            while (logged < logs.size) logs[logged++].takeIf { it.tag in APP_TAGS }?.let { println("log ${it.tag}: ${it.msg}") }
        }
        server.stop(0)
    }

    companion object {
        val APP_TAGS = setOf("MainActivity", "WebAppInterface", "ExoPlayer", "ST_EXOlayer", "CODEC",
            "VLCPlayer", "AT VLCPlayer", "ST_VLCPlayer")
    }

    private fun call(page: Page, name: String, rest: String): Any? {
        // The first bridge method with this name is taken; overloads are not told apart.
        val method = WebAppInterface::class.java.methods.firstOrNull {
            it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return "no such bridge call"
        // A one-argument call takes the whole rest of the line (JSON may hold spaces).
        val args = if (method.parameterCount == 1) listOf(rest) else rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val values = method.parameterTypes.mapIndexed { i, type ->
            when (type) {
                // Too few arguments throw IndexOutOfBoundsException here.
                Int::class.javaPrimitiveType -> args[i].toInt()
                Long::class.javaPrimitiveType -> args[i].toLong()
                else -> args[i]
            }
        }
        val answer = method.invoke(page.bridge, *values.toTypedArray())
        page.run(Page.STEP_MS) // the work that the call posted
        return if (method.returnType == Void.TYPE) "ok" else answer
    }
}
