/*
 * Reads all stored events and converts each one into a RequestBuilder. If there is at least one,
 * they are combined into a single stats request, which is enqueued on the main dispatcher with
 * RequestResponseCallback handling the reply. ResponseParser.configSent is reset to false when
 * there is nothing to send or when building or enqueuing throws.
 */
package quickstats

import android.content.Context
import android.util.Log
import com.pelririx.android.stats.logging.StatsLogger
import events.NewEventInit
import events.StatefulEventInit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import response.RequestBuilder
import response.ResponseParser
import response.StatsClient
import response.StatsRequestBuilder

suspend inline fun generateStatsRequest(appContext: Context) {
    val events = getAllEvents(appContext)
    val configRequests = events.map { info ->
        RequestBuilder().apply {
            when {
                // Events with non-blank optionalParams are built by NewEventInit; null or blank
                // ones are built by StatefulEventInit.
                !info.optionalParams.isNullOrBlank() -> NewEventInit(info).invoke(this)
                else -> StatefulEventInit(info).invoke(this)
            }
        }
    }
    if (configRequests.isNotEmpty()) {
        withContext(Dispatchers.Main) {
            try {
                val statsRequest = RequestBuilder().apply {
                    StatsRequestBuilder(appContext, configRequests).invoke(this)
                }
                val statsClient = StatsClient()
                statsClient.uri = "https://stats.service.example/stats"
                statsClient.newCall(statsRequest).enqueue(
                    RequestResponseCallback(
                        appContext,
                        statsRequest
                    )
                )
            } catch (e: Exception) {
                // Covers exceptions from building the request and from the newCall/enqueue calls.
                ResponseParser.configSent = false
                e.printStackTrace()
            }
        }
    } else {
        // With no stored events, nothing is sent; apart from clearing the flag, only a debug log
        // is written.
        ResponseParser.configSent = false
        if (StatsLogger.isDebugEnabled) {
            StatsLogger.writeLog(Log.DEBUG, CoroutineScope::class.java, "generateStatsRequest: Not sending stats as DB is empty", null)
        }
    }
}
