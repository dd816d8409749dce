/*
 * Handles the HTTP outcome of a stats request. On a successful status, onSuccess passes the
 * response JSON to SyncUtils.processResponse. A failed status in onSuccess, or an IOException in
 * onError, is logged to Analytics as event_http_failure. Each path ends with
 * SyncUtils.completeRequest.
 */
package app.stats.net

import android.content.Context
import android.os.Bundle
import android.util.Log
import app.stats.analytics.Analytics
import app.thread.priority.HttpResponse
import app.thread.priority.ResultCallback
import app.thread.priority.SyncUtils
import com.pelririx.android.stats.logging.StatsLogger
import java.io.IOException

class StatsResponseCallback(private val context: Context) : ResultCallback {
    override fun onSuccess(httpResponse: HttpResponse?) {
        if (httpResponse != null) {
            val json = httpResponse.json()
            if (StatsLogger.isDebugEnabled) StatsLogger.writeLog(Log.DEBUG, StatsResponseCallback::class.java, "Http : res=$json", null)
            if (httpResponse.isSuccessful) {
                SyncUtils.processResponse(context, json)
            } else {
                val params = Bundle()
                params.putInt("code", httpResponse.code())
                params.putString("message", httpResponse.message())
                Analytics.log(context, "event_http_failure", params)
            }
        }
        // Runs even when httpResponse is null, and before the first-config check below.
        SyncUtils.completeRequest()
        // The first config response is reported only once
        val isConfigReceived = StatsManager.localPrefs.isConfigReceived()
        // first_config_received is logged only while the stored flag is unset. The flag is set on
        // any onSuccess call, including a null or failed response.
        if (!isConfigReceived) {
            StatsManager.localPrefs.markConfigReceived()
            Analytics.log(context, "first_config_received")
        }
    }

    override fun onError(e: IOException?) {
        if (e != null) {
            Log.e("PelririxStats", "Failed with " + e.message)
            val params = Bundle()
            params.putString("message", e.message)
            Analytics.log(context, "event_http_failure", params)
            e.printStackTrace()
        }
        SyncUtils.completeRequest()
    }
}
