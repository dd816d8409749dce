package quickstats

import android.content.Context

suspend inline fun initDb(appContext: Context) {
    // Same body as writeDb: only sends the stats request.
    sendStatsRequest(appContext)
}
