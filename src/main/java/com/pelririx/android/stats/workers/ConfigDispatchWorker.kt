/*
 * Runs as a WorkManager coroutine job that sends a config request through StatsManager, then fills
 * in missing install-referrer and advertising-id values. Each lookup starts only when its stored
 * preference is null or blank, and its callback receives this worker. A failed config request is
 * logged rather than rethrown, and the job returns success whenever it completes.
 */
package com.pelririx.android.stats.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.referrer.initReferralClient
import app.stats.StatsManager
import app.stats.AdvertisingIdFetcher
import app.workers.AdvertisingIdCallback
import app.workers.ReferralCallback
import com.pelririx.android.stats.logging.StatsLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConfigDispatchWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    val appContext: Context = context

    override suspend fun doWork(): Result {
        if (StatsLogger.isDebugEnabled) { StatsLogger.writeLog(Log.DEBUG, ConfigDispatchWorker::class.java, "Doing Config request") }

        try {
            // An exception here is only logged, so the referrer and advertising-id steps still
            // run.
            StatsManager.sendConfigRequest(appContext, null, null)
        } catch (ex: Exception) {
            StatsLogger.writeLog(Log.ERROR, ConfigDispatchWorker::class.java, ex.message ?: "ConfigDispatchWorker doWork: exception", ex)
        }

        // Ping the install referrer client when no referrer is stored yet.
        val storedReferral: String? = StatsManager.getOrCreateLocalPrefs(appContext).let { it.prefs.getString(it.installReferrerKey, null) }

        if (storedReferral.isNullOrBlank()) {
            initReferralClient(appContext, ReferralCallback(this))
        }

        val storedAdvertisingId: String? = StatsManager.getOrCreateLocalPrefs(appContext).let { it.prefs.getString(it.advertisingIdKey, null) }

        if (storedAdvertisingId.isNullOrBlank()) {
            // Passes the AdvertisingIdFetcher as the suspend block, so the lookup runs on the IO
            // dispatcher and this call waits for it to finish.
            withContext(Dispatchers.IO, AdvertisingIdFetcher(appContext, AdvertisingIdCallback(this)))
        }

        return Result.success()
    }

    companion object {
        @JvmField
        var requestCount = 0
    }
}
