package app.workers

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.stats.StatsManager
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import java.util.concurrent.TimeUnit

object ConfigScheduler {

    /**
     * enqueue a worker that runs periodically in a repetitive interval.
     *
     * the interval is obtained from [StatsPreferences.getConfigRequestInterval()]
     *
     * @see [ConfigDispatchWorker]
     * */
    @JvmStatic
    fun enqueueConfig(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val interval = StatsManager.getOrCreateLocalPrefs(context).getConfigRequestInterval().toLong()
        StatsLogger.debug(
            this::class.java,
            "Interval that DAU (config-worker) is running is $interval hours"
        )
        // The debug branch below fixes the period at 15, so this unit only changes the meaning of
        // the stored interval in the else branch.
        val timeUnit: TimeUnit = when {
            StatsLogger.isDebugEnabled -> { // with debug logging the interval is in minutes
                TimeUnit.MINUTES
            }
            else -> TimeUnit.HOURS // if not debug then change interval to hours - default is 8
        }

        // 15 minutes is WorkManager's minimum periodic interval, so debug runs as often as the
        // platform allows.
        val periodicLoadRequest = if (StatsLogger.isDebugEnabled) { // for debug purposes, runs between 15 minutes - this is according to WorkManager's limitation.
            PeriodicWorkRequest.Builder(ConfigDispatchWorker::class.java, 15, timeUnit)
                .addTag("quick_config_dispatch_worker")
                .setInitialDelay(15, timeUnit)
                .build()
        } else {
            // Initial delay equals the period, so nothing is dispatched right after enqueueing;
            // for example an interval of 8 gives the first run 8 hours later.
            PeriodicWorkRequest.Builder(ConfigDispatchWorker::class.java, interval, timeUnit)
                .addTag("quick_config_dispatch_worker")
                .setInitialDelay(interval, timeUnit)
                .build()
        }

        // UPDATE replaces the request on the existing unique work, so repeated calls with a
        // changed interval reschedule instead of adding a second worker.
        workManager.enqueueUniquePeriodicWork("quick_config_dispatch_worker", ExistingPeriodicWorkPolicy.UPDATE, periodicLoadRequest)
    }
}
