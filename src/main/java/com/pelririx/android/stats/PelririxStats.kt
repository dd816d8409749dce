package com.pelririx.android.stats

import android.content.Context
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner

import app.referrer.connectReferrerClient
import app.stats.flushThenNotifyCoroutine
import app.stats.notifyStatsCoroutine
import app.stats.SendConfigLambda
import app.stats.StatsManager
import app.stats.transport.ResponseParser
import app.workers.ConfigScheduler
import app.workers.QuickStatsScheduler

import com.android.installreferrer.api.InstallReferrerClient
import com.pelririx.android.stats.events.ApplicationObserver
import com.pelririx.android.stats.events.EventNames
import com.pelririx.android.stats.exceptions.AdUnitException
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.logging.StatsLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object PelririxStats {

    const val TAG = "PelririxStats"

    @Volatile
    internal var hasInitialised = false

    fun setApId(context: Context, apid: String) {
        StatsManager.getOrCreateLocalPrefs(context).setApid(apid)
    }
    
    fun setAcId(context: Context, acid: String) {
        StatsManager.getOrCreateLocalPrefs(context).setAcid(acid)
    }

    @Synchronized
    fun initialise(context: Context) {
        // Only the process named after the package initialises; any other process returns early
        // and stays uninitialised.
        if (StatsManager.getProcessName() != context.applicationContext.packageName) {
            if (StatsLogger.isDebugEnabled()) {
                StatsLogger.writeLog(Log.DEBUG, PelririxStats::class.java, "Not main process, returning", null)
            }
            return
        }

        // @Synchronized together with this flag makes repeated calls do nothing after the first
        // success.
        if (hasInitialised) return

        // Clears the pending flags so a new process starts without leftover requests marked as in
        // flight.
        ResponseParser.statsPending = false
        ResponseParser.configPending = false

        val sendConfig = SendConfigLambda(context)
        val statsPrefs = StatsManager.getOrCreateLocalPrefs(context)
        val referrerCode: String? = statsPrefs.prefs.getString(statsPrefs.installReferrerKey, null)
        // A referrer that is null or blank triggers a connection to the install-referrer service
        // on the IO dispatcher; a stored value is sent right away.
        if (referrerCode.isNullOrBlank()) {
            InstallReferrerClient.newBuilder(context).build().also {
                CoroutineScope(Dispatchers.IO).launch(
                    block = { connectReferrerClient(it, context, sendConfig) }
                )
            }
        } else {
            // connection to the referrer client is unnecessary, just send the config request
            sendConfig(referrerCode)
        }

        ConfigScheduler.enqueueConfig(context)
        QuickStatsScheduler.enqueueQuickStats(context)

        // Register the application lifecycle observer
        ApplicationObserver(context).also {
            ProcessLifecycleOwner.get().lifecycle.addObserver(it)
        }

        // Set last, so a failure in an earlier step leaves initialise() free to retry.
        hasInitialised = true
    }

    /**
     * Dispatches an event
     *
     * @param context the context used to dispatch the event
     * @param eventName the name of the event
     * @param optionalParams parameters associated with the event
     * @param shouldDispatchImmediately whether the event should be dispatched right away. Default is true.
     */
    fun dispatchEvent(
        context: Context,
        eventName: EventNames,
        optionalParams: Map<String, Any>? = null,
        shouldDispatchImmediately: Boolean = true
    ) {
        // Throws InitException before initialise() succeeds, and in processes other than the main
        // one.
        if (!hasInitialised) {
            throw InitException("Please call initialise() before calling dispatchEvent()")
        }

        // The event is created on the caller's thread, and sending runs on a fire-and-forget IO
        // coroutine.
        StatsManager.createEvent(eventName, optionalParams).also {
            CoroutineScope(Dispatchers.IO).launch(
                block = { flushThenNotifyCoroutine(context, it, shouldDispatchImmediately) }
            )
        }

    }

    /**
     * Dispatches an ad viewed event
     *
     * @param context the context used to dispatch the event
     * @param adUnitId the ad unit id that was displayed
     */
    fun dispatchAdViewedEvent(context: Context, adUnitId: String) {
        if (!hasInitialised) {
            throw InitException("Please call initialise() before calling dispatchAdViewedEvent()")
        }

        // An empty ad unit is only logged, and the event is still dispatched with an empty
        // "adunit".
        if (adUnitId.isEmpty()) {
            try {
                throw AdUnitException("Ad unit string cannot be null or empty")
            } catch (e: AdUnitException) {
                StatsLogger.writeLog(
                    Log.ERROR,
                    PelririxStats::class.java,
                    e.message ?: "dispatchAdViewedEvent: AdUnitException",
                    e
                )
            }
        }

        val adViewedEventMap = mapOf("adunit" to adUnitId)

        // Unlike dispatchEvent, this goes straight to notifyStatsCoroutine with no flush step.
        StatsManager.createEvent(EventNames.AD_VIEWED, adViewedEventMap).also {
            CoroutineScope(Dispatchers.IO).launch(
                block = { notifyStatsCoroutine(context, it) }
            )
        }
    }

    fun isDebug() = StatsLogger.isDebugEnabled()
}
