package quickstats

import android.content.Context
import android.util.Log
import com.pelririx.android.stats.logging.StatsLogger
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import response.JsonBuilder
import quickstats.ResponseCallback
import response.ResponseParser

/**
 * Callback for stats requests: when the response allows it, the events of the
 * request are stored on the IO dispatcher; the config-sent flag is reset afterwards.
 */
class RequestResponseCallback(
    private val context: Context,
    private val params: JsonBuilder,
) : ResponseCallback {
    override fun onResponse(response: JSONObject?) {
        if (StatsLogger.isDebugEnabled()) {
            StatsLogger.d(this::class.java, "Http : res=$response")
        }
        response?.let {
            // A null response or a refused one stores nothing; the events of that request are then
            // dropped here.
            if (ResponseParser.shouldSendStats(context, it)) {
                // A new scope per response, with no handle kept, so the insert cannot be cancelled
                // from here.
                val scope = CoroutineScope(Dispatchers.IO)
                scope.launch {
                    eventsResponseCoroutine(params, context)
                }
            }
        }
        // Reset on success and on failure alike, so the next config request is allowed either way.
        ResponseParser.resetConfigSent()
    }

    override fun onFailure(e: IOException?) {
        e?.let {
            Log.e("PelririxStats", "Failed with ${it.message}")
            it.printStackTrace()
        }
        // Same reset as on success, so a failed request never leaves the flag set.
        ResponseParser.resetConfigSent()
    }
}
