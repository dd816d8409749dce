package app.stats

import android.content.Context
import app.stats.EventModels.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine: flush event to DB, then optionally notify backend.
 */
suspend fun flushThenNotifyCoroutine(context: Context, event: Event, notifier: Boolean) {
    // The event is stored before any request is sent, so the request that follows can include it.
    QuickStatsManager.insertEvent(context, event)
    if (notifier) {
        withContext(Dispatchers.Main) {
            QuickStatsManager.sendStatsRequest(context)
        }
    }
}
