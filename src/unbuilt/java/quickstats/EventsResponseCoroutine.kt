/*
 * Pulls the "events" array out of the request's "stats" object, maps it to events and stores them
 * through QuickStats.
 */
package quickstats

import android.content.Context
import com.pelririx.android.stats.logging.StatsLogger
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import response.JsonMapper

/**
 * Reads the events from the request's "stats" object and stores them.
 */
suspend fun eventsResponseCoroutine(request: JSONObject, context: Context) {
    // A JSONException is thrown if "stats" or "events" is missing, and nothing here catches it.
    val eventsArray = request.getJSONObject("stats").getJSONArray("events")
    val events = JsonMapper.parseEvents(eventsArray)
    if (StatsLogger.isDebugEnabled()) StatsLogger.d(CoroutineScope::class.java, "onResponse: $events")
    QuickStats.insertEvents(context, events)
}
