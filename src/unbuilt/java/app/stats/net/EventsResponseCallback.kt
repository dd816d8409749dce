/*
 * Handles the HTTP outcome of an events upload, given the JsonRequest that was sent. onSuccess
 * logs the response JSON when debug logging is on, then branches. If the status is successful and
 * the JSON passes SyncUtils.isResponseSuccessful, it launches an IO coroutine that parses the
 * request's events and passes them to StatsManager.sendEvents. If the status is a failure, it
 * reports the code and message to Analytics. Both onSuccess and onError end with
 * SyncUtils.completeEventRequest, so it runs once per callback whatever the outcome.
 */
package app.stats.net

import android.content.Context
import android.os.Bundle
import android.util.Log
import app.stats.analytics.Analytics
import app.thread.priority.EventParser
import app.thread.priority.HttpResponse
import app.stats.http.JsonRequest
import app.thread.priority.ResultCallback
import app.thread.priority.SyncUtils
import com.pelririx.android.stats.logging.StatsLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException

class EventsResponseCallback(private val context: Context, private val jsonRequest: JsonRequest) : ResultCallback {
    override fun onSuccess(httpResponse: HttpResponse?) {
        if (httpResponse != null) {
            val json = httpResponse.json()
            if (StatsLogger.isDebugEnabled) StatsLogger.writeLog(Log.DEBUG, EventsResponseCallback::class.java, "Http : res=$json", null)
            if (httpResponse.isSuccessful) {
                // A successful HTTP status alone is not enough; the response body is also checked
                // before any events are forwarded.
                if (SyncUtils.isResponseSuccessful(context, json)) {
                    // Hand the events that were sent over to the stats manager
                    CoroutineScope(Dispatchers.IO).launch {
                        // Events are read from the outgoing request body under stats.events, not
                        // from the response.
                        val eventsArray = jsonRequest.getJSONObject("stats").getJSONArray("events")
                        val events = EventParser.parse(eventsArray)
                        if (StatsLogger.isDebugEnabled) StatsLogger.writeLog(Log.DEBUG, CoroutineScope::class.java, "onResponse: $events", null)
                        StatsManager.sendEvents(context, events)
                    }
                } else {
                    if (StatsLogger.isDebugEnabled) StatsLogger.writeLog(Log.DEBUG, EventsResponseCallback::class.java,
                        "Server JSON response not successful", null
                    )
                }
            } else {
                val params = Bundle()
                params.putInt("code", httpResponse.code())
                params.putString("message", httpResponse.message())
                Analytics.log(context, "event_http_failure", params)
            }
        }
        SyncUtils.completeEventRequest()
    }

    override fun onError(e: IOException?) {
        if (e != null) {
            Log.e("PelririxStats", "Failed with " + e.message)
            e.printStackTrace()
        }
        SyncUtils.completeEventRequest()
    }
}
