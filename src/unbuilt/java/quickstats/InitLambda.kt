/*
 * Runs startup only when the current process name equals the app's package name; any other process
 * just logs and returns. In the main process it clears the config flags and gets the install
 * referrer, either from prefs or from the install referrer service. It then schedules the config
 * and stats workers, registers an ApplicationObserver on the process lifecycle and sets
 * PelririxStats.hasInitialised.
 */
package quickstats

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.installreferrer.api.InstallReferrerClient
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.events.ApplicationObserver
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import com.pelririx.android.stats.workers.StatsDispatchWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import referrer.referrerFetchCoroutine
import response.ResponseParser
import schedule.ConfigScheduler
import schedule.StatsScheduler

/**
 * Initialisation for the main process: resets the config flags, obtains the install
 * referrer (stored or fetched), schedules the config and stats dispatch and registers
 * the application lifecycle observer.
 */
internal class InitLambda(
  private val context: Context,
) : Function0<Unit> {

  override operator fun invoke() {
    if (QuickStats.processName == context.applicationContext.packageName) {
      // Reset config flags
      ResponseParser.configReceived = false
      ResponseParser.configSent = false

      // Use the stored install referrer or fetch it
        val callback = ReferrerLambda(context)
      run {
        val prefs = QuickStats.getOrCreatePrefs(context)
        val key = prefs.prefs.getString(prefs.installRefererKey, null)
        // A null or blank stored value starts an asynchronous fetch on the IO dispatcher. Either
        // way ReferrerLambda receives the referrer, fetches the advertising id and then sends the
        // config request.
        if (key.isNullOrBlank()) {
            val client = InstallReferrerClient.newBuilder(context).build()
            CoroutineScope(Dispatchers.IO).launch {  referrerFetchCoroutine(client, context, callback) }
        } else {
          callback(key)
        }
      }

        val dispatchRef = ConfigDispatchWorker.initToken
        ConfigScheduler.scheduleConfigDispatch(context)

        val statsRef = StatsDispatchWorker.initToken
        StatsScheduler.scheduleStatsDispatch(context)

        ProcessLifecycleOwner.get().lifecycle.addObserver(
            ApplicationObserver(context)

        )

        // This is set once the work is scheduled, not when the referrer fetch or the config
        // request finishes, because those run in coroutines that have only been launched.
        PelririxStats.hasInitialised = true
    } else {
        if (StatsLogger.isDebugEnabled()) StatsLogger.d(PelririxStats::class.java, "Not main process, returning")
    }
  }
}
