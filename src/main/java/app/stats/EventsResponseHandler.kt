package app.stats

import android.content.Context
import android.util.Log
import app.stats.transport.toEventList
import com.pelririx.android.stats.logging.StatsLogger
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Parses the events of a confirmed stats request and deletes them via [StatsManager].
 */
internal class EventsResponseHandler(
    private val jsonRequest: JSONObject,
    private val context: Context,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Throws if the request lacks a "stats" object or its "events" array.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val events = jsonRequest.getJSONObject("stats").getJSONArray("events").toEventList()
        // Checked first so the event list is only turned into a string when debug logging is on.
        if (StatsLogger.isDebugEnabled()) {
            StatsLogger.writeLog(Log.DEBUG, CoroutineScope::class.java, "onResponse: $events", null)
        }
        // Removes the events of the request that was sent, matched by event id.
        StatsManager.deleteEvents(context, events)
    }
}
