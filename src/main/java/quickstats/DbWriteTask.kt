/*
 * Same forwarding as initDb: it just calls StatsManager.sendStatsRequest.
 */
package quickstats

import android.content.Context
import app.stats.StatsManager

internal suspend inline fun writeDb(appContext: Context) {
    StatsManager.sendStatsRequest(appContext)
}
