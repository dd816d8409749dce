package app.stats

import android.content.Context
import android.os.Bundle
import app.stats.EventModels.FirebaseEventBroadcaster
import app.stats.Transport.HttpCallback
import app.stats.Transport.HttpResponse
import app.stats.Transport.ResponseParser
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
        // A null response skips all handling, but the pending flag is still cleared after this
        // block.
        response?.let { httpRes ->
            val json = httpRes.json
            if (StatsLogger.isDebugEnabled()) {
                StatsLogger.writeLog(3, StatsHttpCallback::class.java, "Http : res=$json", null)
            }

            if (httpRes.isSuccessful) {
                // The stored events are only processed, on IO, when the HTTP status succeeds and
                // the response body parses as a success.
                if (ResponseParser.parseStatsResponse(context, json)) {
                    CoroutineScope(Dispatchers.IO).launch {
                        eventsResponseHandler(request, context)
                    }
                } else {
                    if (StatsLogger.isDebugEnabled()) {
                        StatsLogger.writeLog(3, StatsHttpCallback::class.java, "Server JSON response not successful", null)
                    }
                }
            } else {
                // A non-success HTTP status is reported as an analytics event with its code and
                // message instead of being logged.
                val firebaseData = Bundle().apply {
                    putInt("code", httpRes.code)
                    putString("message", httpRes.message)
                }
                FirebaseEventBroadcaster.sendFirebaseEvent(
                    context,
                    method = "event_http_failure",
                    data = firebaseData
                )
            }
        }

        // This runs for every response, including null and failed ones, so a request never leaves
        // the flag pending.
        ResponseParser.clearConfigPending()
    }

    override fun onFailure(e: IOException?) {
        // A null exception is not logged, but the pending flag is still reset.
        e?.let {
            StatsLogger.writeLog(6, StatsHttpCallback::class.java, it.message ?: "generateStatsRequest onFailure: exception", it)
        }
        ResponseParser.setConfigPending(false)
    }
}
