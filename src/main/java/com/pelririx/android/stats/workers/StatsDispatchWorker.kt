/*
 * Runs as a WorkManager coroutine job that asks StatsManager to send the stored stats. When debug
 * is on, it logs a debug line first.
 */
package com.pelririx.android.stats.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.stats.StatsManager
import com.pelririx.android.stats.logging.StatsLogger

internal class StatsDispatchWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    private val appContext: Context = context

    override suspend fun doWork(): Result {
        if (StatsLogger.isDebugEnabled) { StatsLogger.writeLog(Log.DEBUG, StatsDispatchWorker::class.java, "Doing Stats request") }

        try {
            // Exceptions are logged, not rethrown, so the job still returns success and
            // WorkManager schedules no retry for it.
            StatsManager.sendStatsRequest(appContext)
        } catch (ex: Exception) {
            StatsLogger.writeLog(Log.ERROR, StatsDispatchWorker::class.java, ex.message ?: "StatsDispatchWorker doWork: exception", ex)
        }

        return Result.success()
    }

    companion object {
        @JvmField
        var requestCount = 0
    }
}
