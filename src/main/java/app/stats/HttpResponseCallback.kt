/*
 * Handles the outcome of a config HTTP request. A successful non-null response is parsed into
 * config, while a failed status or an IOException is broadcast as "event_http_failure". Both
 * callbacks end by calling ResponseParser.clearConfigPending(), whatever the outcome.
 */
package app.stats

import android.content.Context
import android.os.Bundle
import android.util.Log
import app.stats.transport.HttpCallback
import app.stats.transport.HttpResponse
import app.stats.transport.ResponseParser
import com.pelririx.android.stats.logging.StatsLogger
import events.payload.FirebaseEventBroadcaster
import java.io.IOException

/**
 * Callback for a Http response from a config request.
 */
internal class HttpResponseCallback(private val context: Context) : HttpCallback {
    /**
     * A null response skips parsing and failure reporting, but it still clears the pending state
     * and may mark the first config as received.
     */
    override fun onResponse(response: HttpResponse?) {
        if (response != null) {
            val json = response.getBodyString()
            if (StatsLogger.isDebugEnabled()) {
                StatsLogger.writeLog(Log.DEBUG, HttpResponseCallback::class.java, "Http : res=$json", null)
            }
            if (response.isSuccess()) {
                ResponseParser.parseConfigResponse(context, response.toJson())
            } else {
                val bundle = Bundle()
                bundle.putInt("code", response.getStatus())
                bundle.putString("message", response.getMessage())
                FirebaseEventBroadcaster.sendFirebaseEvent(context, "event_http_failure", bundle)
            }
        }
        ResponseParser.clearConfigPending()
        // This runs only while the stored flag is unset, even when that response failed or was
        // null, so the broadcast goes out once per stored flag.
        if (!StatsManager.getLocalPrefs().isFirstConfigReceived()) {
            StatsManager.getLocalPrefs().markFirstConfigReceived()
            FirebaseEventBroadcaster.sendFirebaseEvent(context, "first_config_received")
        }
    }

    /**
     * A null exception reports nothing but still clears the pending state.
     */
    override fun onFailure(e: IOException?) {
        if (e != null) {
            Log.e("PelririxStats", "Failed with " + e.message)
            val bundle = Bundle()
            bundle.putString("message", e.message)
            FirebaseEventBroadcaster.sendFirebaseEvent(context, "event_http_failure", bundle)
            val error = e.message ?: "generateConfigRequest onFailure: exception"
            StatsLogger.writeLog(Log.ERROR, HttpResponseCallback::class.java, error, e);
        }
        ResponseParser.clearConfigPending()
    }
}
