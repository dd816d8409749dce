package quickstats

import android.content.Context

suspend inline fun writeDb(appContext: Context) {
    // Only forwards to sending the stats request.
    sendStatsRequest(appContext)
}
