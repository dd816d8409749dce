/*
 * Loads the stored events and builds one JSON payload per event. A non-empty batch goes to
 * postStatsRequestCoroutine on the main dispatcher. With no events, it clears the pending-stats
 * flag and writes a debug log instead.
 */
package app.stats

import android.content.Context
import android.util.Log
import events.payload.BasicEventJsonBuilder
import events.payload.FullEventJsonBuilder
import app.stats.transport.JsonBuilder
import app.stats.transport.ResponseParser
import com.pelririx.android.stats.logging.StatsLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine: load events from DB, map to JSON builders, and post to backend.
 */
suspend fun buildAndSendStatsCoroutine(context: Context) {
    val storedEvents = StatsManager.loadEvents(context)

    val eventJsons: List<JsonBuilder> = storedEvents.map { event ->
        val hasOptional = !event.optionalParams.isNullOrBlank()
        val json = JsonBuilder()
        if (hasOptional) FullEventJsonBuilder(event).invoke(json) else BasicEventJsonBuilder(event).invoke(json)
        json
    }

    if (eventJsons.isNotEmpty()) {
        withContext(Dispatchers.Main) {
            postStatsRequestCoroutine(context, eventJsons)
        }
    } else {
        // Nothing is posted on this path, so no StatsHttpCallback runs to clear the pending flag,
        // and it is cleared here instead.
        ResponseParser.clearStatsPending()
        if (StatsLogger.isDebugEnabled()) {
            StatsLogger.writeLog(Log.DEBUG, CoroutineScope::class.java, "generateStatsRequest: Not sending stats as DB is empty", null)
        }
    }
}
