/*
 * Handles the result of a stats POST. A successful HTTP response whose body the parser accepts
 * launches EventsResponseHandler on the IO dispatcher. A body the parser rejects is only logged. A
 * non-success status is reported as a Firebase event carrying its status code and message. Every
 * path, including a null response or an IOException, ends by clearing the pending-stats flag, so a
 * finished request never leaves it set.
 */
package app.stats

import android.content.Context
import android.os.Bundle
import android.util.Log
import events.payload.FirebaseEventBroadcaster
import app.stats.transport.HttpCallback
import app.stats.transport.HttpResponse
import app.stats.transport.ResponseParser
import com.pelririx.android.stats.logging.StatsLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException

/**
 * HttpCallback implementation that delegates response handling to ResponseParser.
 */
class StatsHttpCallback(
    private val context: Context,
    private val request: JSONObject
) : HttpCallback {

    override fun onResponse(response: HttpResponse?) {
        // A null response skips all handling but still reaches the flag clear below.
        response?.also { httpRes ->
            val json = httpRes.getBodyString()
            if (StatsLogger.isDebugEnabled()) {
                StatsLogger.writeLog(Log.DEBUG, StatsHttpCallback::class.java, "Http : res=$json", null)
            }

            if (httpRes.isSuccess()) {
                if (ResponseParser.parseStatsResponse(context, httpRes.toJson())) {
                    CoroutineScope(Dispatchers.IO).launch {
                        // The handler is given the request JSON that was sent, not the response
                        // body.
                        EventsResponseHandler(request, context)(this)
                    }
                } else {
                    if (StatsLogger.isDebugEnabled()) {
                        StatsLogger.writeLog(Log.DEBUG, StatsHttpCallback::class.java, "Server JSON response not successful", null)
                    }
                }
            } else {
                val firebaseData = Bundle().apply {
                    putInt("code", httpRes.getStatus())
                    putString("message", httpRes.getMessage())
                }
                FirebaseEventBroadcaster.sendFirebaseEvent(
                    context,
                    eventName = "event_http_failure",
                    extras = firebaseData
                )
            }
        }

        ResponseParser.clearStatsPending()
    }

    override fun onFailure(e: IOException?) {
        // A null exception is not logged, but the flag is still cleared.
        e?.let {
            StatsLogger.writeLog(Log.ERROR, StatsHttpCallback::class.java, it.message ?: "generateStatsRequest onFailure: exception", it)
        }
        ResponseParser.clearStatsPending()
    }
}
