package quickstats

import android.content.Context

/**
 * Coroutine that sends the stats request.
 */
suspend fun initCoroutine(context: Context) = QuickStats.sendStatsRequest(context)
