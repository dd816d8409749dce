package quickstats

import android.content.Context
import app.stats.StatsManager

/**
 * Coroutine that sends the stats request.
 */
suspend fun initCoroutine(context: Context) = StatsManager.sendStatsRequest(context)
