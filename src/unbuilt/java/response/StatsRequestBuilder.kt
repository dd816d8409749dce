/*
 * Adds a single "stats" section to a JsonBuilder, built by StatsSection from the context and the
 * event list.
 */
package response

import android.content.Context
import Ref.Event

/**
 * Builds stats JSON request
 */
class StatsRequestBuilder internal constructor(
    private val context: Context,
    private val events: List<Event?>
) : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.addSection("stats", StatsSection(context, events))
    }
}
