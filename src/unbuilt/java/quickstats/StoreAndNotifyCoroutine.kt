package quickstats

import android.content.Context
import events.StoredEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine to store events and then run the database write task on the main thread.
 */
suspend fun storeAndNotifyCoroutine(context: Context, events: List<StoredEvent>) {
    // Insert events first
    QuickStats.insertEvents(context, events)
    
    // Then notify on main thread
    withContext(Dispatchers.Main) {
        // dbWriteTask runs only after insertEvents has returned, so it always sees the new rows;
        // the Main switch keeps it off the IO thread.
        dbWriteTask(context)
    }
}
