/*
 * Handles the outcome of a config request. A non-null response is parsed into the config, and both
 * success and failure mark the request done. The first response also sets a stored flag and sends
 * a "first_config_received" broadcast.
 */
package quickstats

import android.content.Context
import android.util.Log
import com.pelririx.android.stats.logging.StatsLogger
import Ref.FirebaseEventBroadcaster
import java.io.IOException
import org.json.JSONObject
import quickstats.ResponseCallback
import response.ResponseParser

/**
 * Callback for config requests: parses the config, marks the request as done and
 * broadcasts "first_config_received" the first time a config arrives.
 */
class ConfigResponseCallback(
    private val context: Context,
) : ResponseCallback {
    override fun onResponse(response: JSONObject?) {
        if (StatsLogger.isDebugEnabled()) {
            StatsLogger.d(this::class.java, "Http : res=$response")
        }
        response?.let {
            ResponseParser.parseConfigResponse(context, it)
        }
        ResponseParser.markConfigRequestDone()
        // The stored flag is set before broadcasting, so the event is sent only while that flag is
        // unset, even when the response was null.
        if (!QuickStats.localPrefs.isFirstConfigReceived()) {
            QuickStats.localPrefs.markFirstConfigReceived()
            FirebaseEventBroadcaster.sendCustomEventBroadcast(context, "first_config_received")
        }
    }

    override fun onFailure(e: IOException?) {
        e?.let {
            Log.e("PelririxStats", "Failed with ${it.message}")
            it.printStackTrace()
        }
        // A failure marks the request done just like a success, but it never sets the first-config
        // flag or sends the broadcast.
        ResponseParser.markConfigRequestDone()
    }
}
