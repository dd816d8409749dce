package app.stats

import android.content.Context
import events.payload.Event
import kotlinx.coroutines.CoroutineScope

/**
 * Inserts one event through StatsManager when run as a coroutine block.
 */
internal class ConfigApplyLambda(
    private val context: Context,
    private val config: Event,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        StatsManager.insertEvent(context, config)
    }
}
