/*
 * Routes library log calls to logcat under a tag taken from the caller's package, splitting long
 * messages into numbered chunks. writeLog is the single path: it builds the tag, then hands level,
 * tag, message and error to the logcat interceptor. A system property, read through reflection on
 * every check, gates the debug output, while error output is written unconditionally. When
 * enableFixedTagName is set, every derived tag is replaced by a fixed one.
 */
package com.pelririx.android.stats.logging

import android.annotation.SuppressLint
import android.util.Log

@PublishedApi
internal object StatsLogger {

    interface LogInterceptor {
        fun onLog(level: Int, tag: String, message: String, error: Throwable? = null)
    }

    /**
     * These are the upper bounds used to trim tags and to split long messages into separate logcat
     * lines.
     */
    private const val TAG_CHAR_LIMIT = 23
    private const val MESSAGE_CHAR_LIMIT = 3500

    private const val SYSTEM_PROP_NAME = "android.os.SystemProperties"
    private const val PELRIRIX_STATS_SYSTEM_PROP_KEY = "debug.com.pelririx.android.stats"

    var enableFixedTagName = false

    private val logcatLogger = object : LogInterceptor{
        private fun printLog(level: Int, tag: String, message: String, e: Throwable?) {
            when (level) {
                Log.VERBOSE -> Log.v(tag, message, e)
                Log.DEBUG -> Log.d(tag, message, e)
                Log.INFO -> Log.i(tag, message, e)
                Log.WARN -> Log.w(tag, message, e)
                Log.ERROR -> Log.e(tag, message, e)
                // ASSERT, and any level not listed here, produce no output.
                Log.ASSERT ->  {}
            }
        }

        @SuppressLint("LogNotTimber")
        override fun onLog(level: Int, tag: String, message: String, error: Throwable?) {
            // A message of 8000 characters gives iterations = 2 and three chunks: 0..3500,
            // 3500..7000 and 7000..8000. The last one runs to the end because its max of 10500
            // passes the length. Each chunk is labelled "chunk n of 2" and logged with the same
            // error.
            if (message.length > MESSAGE_CHAR_LIMIT) {
                val iterations = (message.length / MESSAGE_CHAR_LIMIT)

                for (chunkCount in 0..iterations) {
                    val max = MESSAGE_CHAR_LIMIT * (chunkCount + 1)
                    val chunk = buildString {
                        append("chunk ")
                        append(chunkCount)
                        append(" of ")
                        append(iterations)
                        append(": ")
                        // Chunks after the first start their text on a new line beneath the label.
                        if (chunkCount != 0) append("\n")
                        if (max >= message.length) {
                            append(message.substring(chunkCount * MESSAGE_CHAR_LIMIT))
                        } else {
                            append(message.substring(chunkCount * MESSAGE_CHAR_LIMIT, max))
                        }
                        append("\n")
                    }

                    printLog(level, tag, chunk, error)
                }
            } else {
                printLog(level, tag, message, error)
            }
        }
    }

    /**
     * The tag comes from the last segment of the package name, not the class name, and falls back
     * to "Pelririx" when there is no package.
     */
    private fun buildTagFromPackage(clazz: Class<*>): String {
        return if (enableFixedTagName) {
            "Pelririx"
        } else {
            val fullClassPackage = clazz.`package`?.name
            val className: String? = fullClassPackage?.substringAfterLast(".")

            return try {
                className?.let {
                    // Names over the limit keep their first 22 characters, because endIndex is
                    // exclusive.
                    if (it.length > TAG_CHAR_LIMIT) {
                        return@let it.substring(startIndex = 0, endIndex = TAG_CHAR_LIMIT - 1)
                    }

                    return@let it
                } ?: "Pelririx"
            } catch (ex: Exception) {
                writeLog(
                    Log.ERROR,
                    StatsLogger::class.java,
                    ex.message ?: "buildTagFromPackage: exception",
                    ex
                )
                "Pelririx"
            }
        }
    }

    private fun getSystemStatsDebugProperty(): Boolean {
        var value: String? = null
        try {
            // Looks up the platform's hidden SystemProperties.get(String) by reflection. Any
            // failure is logged and leaves value null.
            val systemProperties = Class.forName(SYSTEM_PROP_NAME)
            val get = systemProperties.getMethod("get", String::class.java)
            value = get.invoke(null, PELRIRIX_STATS_SYSTEM_PROP_KEY) as String
        } catch (ex: Exception) {
            writeLog(
                Log.ERROR,
                StatsLogger::class.java,
                ex.message ?: "getSystemStatsDebugProperty: exception",
                ex
            )
        }

        // Debug counts as on only when the property holds a non-empty string.
        return value.isNullOrEmpty().not()
    }

    fun writeLog(
        level: Int,
        clazz: Class<*>,
        message: String,
        error: Throwable? = null
    ){
        val tag = buildTagFromPackage(clazz)
        logcatLogger.onLog(level, tag, message, error)
    }

    /**
     * Re-reads the property on every access, so a change takes effect without restarting the app.
     */
    val isDebugEnabled: Boolean
        get() = getSystemStatsDebugProperty()

    /**
     * Exposes the same check to Java callers under a distinct JVM name, since the property's
     * getter already uses isDebugEnabled.
     */
    @JvmName("checkDebugEnabled")
    fun isDebugEnabled() = isDebugEnabled

    /**
     * Debug lines are written only while debug is on, as with logd; errors are always written.
     */
    fun d(clazz: Class<*> = StatsLogger::class.java, message: String) {
        if (isDebugEnabled) writeLog(Log.DEBUG, clazz, message)
    }

    fun e(clazz: Class<*> = StatsLogger::class.java, message: String, throwable: Throwable? = null) =
        writeLog(Log.ERROR, clazz, message, throwable)

    /**
     * These aliases forward to d and e unchanged.
     */
    fun debug(clazz: Class<*>, message: String) = d(clazz, message)

    fun error(clazz: Class<*>, message: String, throwable: Throwable? = null) = e(clazz, message, throwable)
}
