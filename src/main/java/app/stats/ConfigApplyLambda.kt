package app.stats

import android.content.Context
import events.payload.EventModels
import kotlinx.coroutines.CoroutineScope

/**
 * Inserts one event through QuickStatsManager when run as a coroutine block.
 */
internal class ConfigApplyLambda(
    private val context: Context,
    private val config: EventModels.Event,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        QuickStatsManager.insertEvent(context, config)
    }
}
