/*
 * Handles an advertising id fetched during scheduled config work: it logs the id, null included,
 * under ConfigDispatchWorker's class and sends an analytics event through the worker's app
 * context, storing nothing itself.
 */
package app.workers

import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import events.payload.FirebaseEventBroadcaster.sendFirebaseEvent

internal class AdvertisingIdCallback(private val worker: ConfigDispatchWorker) : (String?) -> Unit {
    override fun invoke(advertisingId: String?) {
        StatsLogger.debug(
            ConfigDispatchWorker::class.java,
            "doWork: fetching advertisement id from scheduled config. Advid=$advertisingId"
        )
        sendFirebaseEvent(worker.appContext, "event_avdid_from_scheduled_config")
    }

}
