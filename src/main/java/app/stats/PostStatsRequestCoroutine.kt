package app.stats

import android.content.Context
import android.util.Log
import app.stats.transport.HttpRequestBuilder
import app.stats.transport.StatsBlock
import app.stats.transport.JsonBuilder
import app.stats.transport.ResponseParser
import com.pelririx.android.stats.logging.StatsLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine: send stats payload to backend.
 */
suspend fun postStatsRequestCoroutine(context: Context, events: List<JsonBuilder>) {
    try {
        val jsonRequest = JsonBuilder()
        // StatsBlock fills the top-level request object with the given events before it is
        // attached to the HTTP call.
        StatsBlock(context, events)(jsonRequest)
        val requestBuilder = HttpRequestBuilder()
        requestBuilder.url = "https://stats.metrics.example/stats"
        // The callback keeps the same request object so that a successful response can be matched
        // against the events that were sent.
        requestBuilder.setJsonBody(jsonRequest).send(StatsHttpCallback(context, jsonRequest))
    } catch (e: Exception) {
        // Clearing the pending flag stops a failed build from blocking later stats requests.
        ResponseParser.clearStatsPending()
        StatsLogger.writeLog(Log.ERROR, CoroutineScope::class.java, e.message ?: "generateStatsRequest: exception", e)
    }
}
