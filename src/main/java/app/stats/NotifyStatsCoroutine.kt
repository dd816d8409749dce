package app.stats

import android.content.Context
import app.stats.EventModels.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine: persist the event and then trigger a stats request on the main thread.
 */
suspend fun notifyStatsCoroutine(context: Context, event: Event) {
    // The event is persisted first so that the stats request on the main thread includes it.
    QuickStatsManager.insertEvent(context, event)
    withContext(Dispatchers.Main) {
        QuickStatsManager.sendStatsRequest(context)
    }
}
