/*
 * Handles an install referrer fetched during scheduled config work: it logs the value, null
 * included, and sends an analytics event through the worker's app context; saving is left to
 * InstallReferrerListener.
 */
package app.workers

import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import events.payload.FirebaseEventBroadcaster.sendFirebaseEvent

internal class ReferralCallback(private val worker: ConfigDispatchWorker) : (String?) -> Unit {
    override fun invoke(installReferrer: String?) {
        StatsLogger.debug(
            ConfigDispatchWorker::class.java,
            "doWork: fetching referral from scheduled config. Referral=$installReferrer"
        )
        sendFirebaseEvent(worker.appContext, "event_referral_from_scheduled_config")
    }
}
