/*
 * Schedules a repeating background job that runs the config dispatch worker, spaced by the config
 * request interval read from the stats preferences, or every 15 minutes when debug logging is on.
 */
package schedule

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import app.stats.StatsManager
import java.util.concurrent.TimeUnit

object ConfigScheduler {


    fun scheduleConfigDispatch(context: Context) {
        val workManager = WorkManager.getInstance(context)
        // The stored interval is taken as hours; for example a value of 24 makes the worker run
        // once a day, first about 24 hours after scheduling.
        val configRequestInterval =
            StatsManager.getOrCreateLocalPrefs(context).getConfigRequestInterval().toLong()

        if (StatsLogger.isDebugEnabled()) {
            StatsLogger.d(
                ConfigScheduler::class.java,
                "Interval that DAU worker is running is $configRequestInterval hours"
            )
        }


        val configWorker = if (StatsLogger.isDebugEnabled()) {
            PeriodicWorkRequest.Builder(
                ConfigDispatchWorker::class.java,
                15,
                TimeUnit.MINUTES
            )
                .addTag("quick_config_dispatch_worker")
                .setInitialDelay(15, TimeUnit.MINUTES)
                .build()

        } else {
            PeriodicWorkRequest.Builder(
                ConfigDispatchWorker::class.java,
                configRequestInterval, TimeUnit.HOURS
            )
                .addTag("quick_config_dispatch_worker")
                .setInitialDelay(configRequestInterval, TimeUnit.HOURS)
                .build()
        }


        // Enqueueing under a fixed unique name with UPDATE means repeated calls change the
        // existing job's request rather than adding a second job.
        workManager.enqueueUniquePeriodicWork(
            "quick_config_dispatch_worker",
            ExistingPeriodicWorkPolicy.UPDATE,
            configWorker
        )

    }

}
