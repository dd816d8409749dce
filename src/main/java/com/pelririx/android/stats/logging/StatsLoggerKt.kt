/*
 * Reified extensions that pass the level, the message and the receiver's compile-time type T to
 * StatsLogger.writeLog; verbose, info and debug call it only when isDebugEnabled is true, while
 * warning and error call it on every use.
 */
@file:JvmName("StatsLoggerKt")

package com.pelririx.android.stats.logging

import android.util.Log

//Verbose
inline fun <reified T> T.logv(error: Throwable? = null, m: () -> String) {
    // The message lambda runs only inside this check, so disabled debug logging never builds the
    // string.
    if (StatsLogger.isDebugEnabled()) StatsLogger.writeLog(level = Log.VERBOSE, clazz = T::class.java, message = m(), error = error)
}

//Info
inline fun <reified T> T.logi(error: Throwable? = null, m: () -> String) {
    if (StatsLogger.isDebugEnabled()) StatsLogger.writeLog(level = Log.INFO, clazz = T::class.java, message = m(), error = error)
}

//Debug
inline fun <reified T> T.logd(error: Throwable? = null, m: () -> String) {
    if (StatsLogger.isDebugEnabled()) StatsLogger.writeLog(level = Log.DEBUG, clazz = T::class.java, message = m(), error = error)
}

// Warning
inline fun <reified T> T.logw(error: Throwable? = null, m: () -> String) {
    // There is no debug check here, so m() runs on every call.
    StatsLogger.writeLog(level = Log.WARN, clazz = T::class.java, message = m(), error = error)
}

// Error
inline fun <reified T> T.loge(error: Throwable? = null, m: () -> String) {
    StatsLogger.writeLog(level = Log.ERROR, clazz = T::class.java, message = m(), error = error)
}
