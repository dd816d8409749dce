/*
 * Only forwards the context to StatsManager.sendStatsRequest.
 */
package quickstats

import android.content.Context
import app.stats.StatsManager

internal suspend inline fun initDb(appContext: Context) {
    StatsManager.sendStatsRequest(appContext)
}
