package app.stats

import android.content.Context
import events.payload.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine: persist the event and then trigger a stats request on the main thread.
 */
suspend fun notifyStatsCoroutine(context: Context, event: Event) {
    // The event is persisted first so that the stats request on the main thread includes it.
    StatsManager.insertEvent(context, event)
    withContext(Dispatchers.Main) {
        StatsManager.sendStatsRequest(context)
    }
}
