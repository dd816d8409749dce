package app.stats

import android.content.Context
import events.payload.Event
import kotlinx.coroutines.CoroutineScope

/**
 * Inserts one event through StatsManager when run as a coroutine block.
 */
internal class InsertEventLambda(
    private val context: Context,
    private val event: Event,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        StatsManager.insertEvent(context, event)
    }
}
