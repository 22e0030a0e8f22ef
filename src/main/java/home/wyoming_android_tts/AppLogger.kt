/*
 * Keeps one process-wide log: each message goes to Logcat, is appended to a shared buffer, and
 * then notifies one listener.
 */
package home.wyoming_android_tts

import android.util.Log

object AppLogger {
    enum class LogLevel { DEBUG, INFO, WARN, ERROR }

    val lines = StringBuffer()
    var listener: (() -> Unit)? = null

    fun log(message: String, level: LogLevel = LogLevel.DEBUG) {
        Log.println(Log.DEBUG + level.ordinal, "WyomingTts", message)
        lines.append("$level: $message\n")
        listener?.invoke()
    }
}
