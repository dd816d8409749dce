package app.workers

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.stats.StatsManager
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.workers.StatsDispatchWorker
import java.util.concurrent.TimeUnit

object QuickStatsScheduler {
    /**
     * enqueue a worker that runs periodically in a repetitive interval.
     *
     * the interval is obtained from [StatsPreferences.getStatsRequestInterval()]
     *
     * @see [StatsDispatchWorker]
     * */
    @JvmStatic
    fun enqueueQuickStats(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val interval = StatsManager.getOrCreateLocalPrefs(context).getStatsRequestInterval().toLong()
        StatsLogger.debug(
            this::class.java,
            "Interval that Stats set to $interval hours"
        )
        // With debug logging the stored interval is read as minutes instead of hours.
        val timeUnit: TimeUnit = when {
            StatsLogger.isDebugEnabled -> {
                TimeUnit.MINUTES
            }
            else -> TimeUnit.HOURS // if not debug then change interval to hours - default is 8
        }

        // WorkManager rejects periodic intervals below 15 minutes, so debug builds use exactly
        // that minimum and ignore the stored interval.
        val periodicLoadRequest = if (StatsLogger.isDebugEnabled) { // for debug purposes, runs between 15 minutes - this is according to WorkManager's limitation.
            PeriodicWorkRequest.Builder(StatsDispatchWorker::class.java, 15, timeUnit)
                .addTag("quick_stats_dispatch_worker")
                .setInitialDelay(15, timeUnit)
                .build()
        } else {
            // The first run waits one full interval; with the default of 8 this means 8 hours
            // before the first dispatch.
            PeriodicWorkRequest.Builder(StatsDispatchWorker::class.java, interval, timeUnit)
                .addTag("quick_stats_dispatch_worker")
                .setInitialDelay(interval, timeUnit)
                .build()
        }

        // UPDATE keeps the existing unique work and applies the new request to it, so calling this
        // on every start does not pile up duplicate workers.
        workManager.enqueueUniquePeriodicWork("quick_stats_dispatch_worker", ExistingPeriodicWorkPolicy.UPDATE, periodicLoadRequest)
    }
}
