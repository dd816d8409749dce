package app.stats

import android.content.Context
import events.payload.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine: persist events then kick off startup init on main thread.
 */
suspend fun processEventsCoroutine(context: Context, events: List<Event>) {
    // Events are stored before startup init runs on the main thread, so that init sees them.
    StatsManager.insertEvents(context, events)
    withContext(Dispatchers.Main) {
        StartupInitLambda(context)(this)
    }
}
