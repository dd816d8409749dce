/*
 * Stores the event, then calls initCoroutine on the main dispatcher, only after insertion has
 * returned.
 */
package quickstats

import android.content.Context
import events.StoredEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend inline fun insertEventTask(appContext: Context, eventToInsert: StoredEvent) {
    insertEvent(appContext, eventToInsert)
    withContext(Dispatchers.Main) {
        initCoroutine(appContext)
    }
}
