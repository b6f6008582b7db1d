/*
 * Keeps named loggers in a shared registry and writes their messages to Android's log under the
 * tag "flip", split into pieces of at most 2048 characters. Each instance formats its message and
 * prefixes it with the level and, except for the log named "main", its own name. It writes only
 * while enabled. Loading the companion also installs a default uncaught-exception handler that
 * reports and records the crash, then hands over to the handler that was in place before.
 */
package flipboard.util

import android.support.v4.util.ArrayMap

import flipboard.toolbox.Format
import flipboard.toolbox.subscribeOnIo
import flipboard.usage.FlipboardUsageManager

import rx.Observable
import rx.Subscription
import rx.functions.Action0

class Log(@JvmField val name: String, @JvmField var enabled: Boolean) {

    /**
     * Synchronized on the instance, so calls on the same log from several threads do not
     * interleave. Example prefix: "imageSave: [INFO:1] text".
     */
    @Synchronized
    private fun logWithPrefix(level: Level, s: String, vararg os: Any?) {
        if (enabled) {
            var str = Format.format(s, *os)
            str = if (name == "main") {
                Format.format("[%s:%d] %s", level, level.ordinal, str)
            } else {
                Format.format("%s: [%s:%d] %s", name, level, level.ordinal, str)
            }
            Log.writeChunked(level, str)
        }
    }

    /** Logs the [message] it makes, only while the log is enabled. */
    fun ifDebug(message: () -> String) {
        // The message is passed as the argument to "%s", so percent signs in it are not read as
        // format codes.
        if (enabled) debug("%s", message())
    }

    fun debug(format: String, vararg args: Any?) {
        logWithPrefix(Level.DEBUG, format, *args)
    }

    fun info(format: String, vararg args: Any?) {
        logWithPrefix(Level.INFO, format, *args)
    }

    fun warn(format: String, vararg args: Any?) {
        logWithPrefix(Level.WARN, format, *args)
    }

    fun error(format: String, vararg args: Any?) {
        logWithPrefix(Level.ERROR, format, *args)
    }

    fun debugException(t: Throwable) {
        debug("%-E", t)
    }

    fun warnException(t: Throwable) {
        warn("%-e", t)
    }

    fun errorException(t: Throwable) {
        error("%-E", t)
    }

    enum class Level {
        DEBUG,
        INFO,
        WARN,
        ERROR,
    }

    companion object {
        private val logs: ArrayMap<String, Log> by lazy { ArrayMap<String, Log>() }

        private val appTag = "flip"
        @JvmField
        val mainLog = Log("main", true)

        /**
         * Declared before init, so it holds the handler that was installed before this one; the
         * new handler delegates to it last.
         */
        private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        init {
            Thread.setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler { thread, e ->
                try {
                    FlipboardUsageManager.reportCrash(thread, e)
                } catch (t2: Throwable) {
                    t2.printStackTrace()
                }

                try {
                    HappyUser.recordCrash()
                } catch (t2: Throwable) {
                    t2.printStackTrace()
                }

                Log.defaultHandler.uncaughtException(thread, e)
            })
        }

        @JvmStatic
        @Synchronized
        fun getLogNames(): Collection<String> = logs.keys.sorted()


        @JvmStatic
        fun getLog(name: String) = getOrCreateLog(name)

        /** Whether a new log writes before it is switched on or off. */
        const val defaultEnabled = false

        @JvmStatic
        @Synchronized
        fun getLog(enabled: Boolean, name: String): Log = logs[name] ?: Log(name, enabled).also { logs[name] = it }

        @Synchronized
        private fun getOrCreateLog(name: String): Log = logs[name] ?: Log(name, false).also { logs[name] = it }

        @JvmStatic
        fun writeChunked(level: Level, message: String) {
            // 2048 is the max number of characters per log message
            val maxChunkLength = 2048
            // Example: 5000 characters go out as chunks of 2048, 2048 and 904, and an empty
            // message writes nothing.
            val messageLength = message.length

            var offset = 0
            while (offset < messageLength) {
                val chunk = message.substring(offset, offset + (maxChunkLength).coerceAtMost(messageLength - offset))
                when (level) {
                    Level.DEBUG -> android.util.Log.d(appTag, chunk)
                    Level.INFO -> android.util.Log.i(appTag, chunk)
                    Level.WARN -> android.util.Log.w(appTag, chunk)
                    Level.ERROR -> android.util.Log.e(appTag, chunk)
                    else -> {}
                }
                offset += maxChunkLength
            }
        }

        @JvmStatic
        fun logFlipApi(level: Level, format: String, vararg os: Any?) {
            val str = Format.format(format, *os)
            val s = Format.format("[%s:%d] %s", level, level.ordinal, str)
            val maxChunkLength = 2048
            val messageLength = s.length

            var offset = 0
            while (offset < messageLength) {
                val chunk = s.substring(offset, offset + (maxChunkLength).coerceAtMost(messageLength - offset))
                when (level) {
                    Level.DEBUG -> android.util.Log.d("flipapi", chunk)
                    Level.INFO -> android.util.Log.i("flipapi", chunk)
                    Level.WARN -> android.util.Log.w("flipapi", chunk)
                    Level.ERROR -> android.util.Log.e("flipapi", chunk)
                    else -> {}
                }
                offset += maxChunkLength
            }
        }

        @JvmStatic
        fun maskTail(visibleCount: Int, s: String?): String {
            if (s == null) return "n/a"
            val tail = if (s.length > visibleCount) s.substring(s.length - visibleCount, s.length) else s
            return if (s.length <= visibleCount) "*$tail" else "****$tail"
        }

        // Touches the lazy log map so that it gets created off the caller's path
        fun loadLogs(): Subscription = Observable.empty<Any>().subscribeOnIo().doOnCompleted(Action0 { logs.size }).subscribe()
    }
}
