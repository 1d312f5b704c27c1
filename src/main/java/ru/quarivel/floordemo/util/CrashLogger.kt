package ru.quarivel.floordemo.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps the last events in memory and writes them, with the stack trace, to files/crash.log when
 * the app dies on an uncaught exception.
 */
object CrashLogger {
    private const val MAX_EVENTS = 100
    private val events = ArrayDeque<String>()
    private var logFile: File? = null

    fun install(context: Context) {
        logFile = File(context.filesDir, "crash.log")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(previous))
    }

    fun event(tag: String, message: String) {
        Log.i(tag, message)
        synchronized(events) {
            events.addLast("${stamp()} $tag: $message")
            if (events.size > MAX_EVENTS) events.removeFirst()
        }
    }

    private fun stamp(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())

    private class Handler(private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            runCatching {
                val recent = synchronized(events) { events.toList() }
                logFile?.appendText(
                    buildString {
                        appendLine("=== ${stamp()} crash in ${thread.name}")
                        appendLine(Log.getStackTraceString(error))
                        appendLine("--- recent events")
                        recent.forEach(::appendLine)
                    }
                )
            }
            previous?.uncaughtException(thread, error)
        }
    }
}
