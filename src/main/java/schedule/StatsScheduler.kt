/*
 * Schedules the stats dispatch worker as one unique periodic job, repeating every stored stats
 * request interval in hours, with the first run delayed by that same interval; with debug logging
 * on it uses 15 minutes instead.
 */
package schedule

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.workers.StatsDispatchWorker
import app.stats.StatsManager
import java.util.concurrent.TimeUnit

object StatsScheduler {


    fun scheduleStatsDispatch(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val statsInterval =
            StatsManager.getOrCreateLocalPrefs(context).getStatsRequestInterval().toLong()

        if (StatsLogger.isDebugEnabled()) {
            StatsLogger.d(
                StatsScheduler::class.java,
                "Stats interval set to $statsInterval hours"
            )
        }


        // Fifteen minutes is the shortest period WorkManager accepts for periodic work, so with
        // debug logging on the worker runs as often as allowed.
        val statsWorker = if (StatsLogger.isDebugEnabled()) {
            PeriodicWorkRequest.Builder(
                StatsDispatchWorker::class.java,
                15,
                TimeUnit.MINUTES
            )
                .addTag("quick_stats_dispatch_worker")
                .setInitialDelay(15, TimeUnit.MINUTES)
                .build()
        } else {
            PeriodicWorkRequest.Builder(
                StatsDispatchWorker::class.java,
                statsInterval, TimeUnit.HOURS
            )
                .addTag("quick_stats_dispatch_worker")
                .setInitialDelay(statsInterval, TimeUnit.HOURS)
                .build()
        }


        // UPDATE keeps the one job named here and replaces its settings, so calling this again
        // after the interval changes reschedules without duplicating.
        workManager.enqueueUniquePeriodicWork(
            "quick_stats_dispatch_worker",
            ExistingPeriodicWorkPolicy.UPDATE,
            statsWorker
        )

    }

}
