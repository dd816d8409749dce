package quickstats

import android.content.Context
import events.StoredEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine to store a single event and then run the database init task on the main thread.
 */
suspend fun referrerNotifyCoroutine(context: Context, referrer: StoredEvent) {
    // Insert referrer
    QuickStats.insertEvent(context, referrer)
    
    // Notify on main thread
    withContext(Dispatchers.Main) {
        // dbInitTask starts only once the referrer row is stored, so the init task can read it.
        dbInitTask(context)
    }
}
