package app.stats

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Start a tracking stats request from [StatsManager].
 */
internal class StartupInitLambda(private val context: Context) : suspend CoroutineScope.() -> Unit {
    /**
     * Ignores the scope and hands the context to StatsManager.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        StatsManager.sendStatsRequest(context)
    }
}
