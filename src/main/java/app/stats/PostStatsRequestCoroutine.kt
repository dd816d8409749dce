package app.stats

import android.content.Context
import app.stats.Transport.ConfigRequestBuilder
import app.stats.Transport.EventsJsonInit
import app.stats.Transport.JsonBuilder
import app.stats.Transport.ResponseParser
import com.pelririx.android.stats.logging.StatsLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine: send stats payload to backend.
 */
suspend fun postStatsRequestCoroutine(context: Context, events: List<JsonBuilder>) {
    try {
        val onEventsHandler: (JsonBuilder) -> Unit = EventsJsonInit(context, events)
        val jsonRequest = JsonBuilder()
        // The handler fills the top-level request object with the given events before it is
        // attached to the HTTP call.
        onEventsHandler.invoke(jsonRequest)
        val configRequestBuilder = ConfigRequestBuilder()
        configRequestBuilder.url = "https://stats.metrics.example/stats"
        // The callback keeps the same request object so that a successful response can be matched
        // against the events that were sent.
        configRequestBuilder.withJson(jsonRequest).execute(StatsHttpCallback(context, jsonRequest))
    } catch (e: Exception) {
        // Clearing the pending flag stops a failed build from blocking later config requests.
        ResponseParser.setConfigPending(false)
        StatsLogger.writeLog(6, CoroutineScope::class.java, e.message ?: "generateStatsRequest: exception", e)
    }
}
