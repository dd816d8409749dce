package app.stats

import android.content.Context
import events.payload.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine: flush event to DB, then optionally notify backend.
 */
suspend fun flushThenNotifyCoroutine(context: Context, event: Event, notifier: Boolean) {
    // The event is stored before any request is sent, so the request that follows can include it.
    StatsManager.insertEvent(context, event)
    if (notifier) {
        withContext(Dispatchers.Main) {
            StatsManager.sendStatsRequest(context)
        }
    }
}
