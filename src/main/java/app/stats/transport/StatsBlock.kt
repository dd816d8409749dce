/*
 * Puts a "stats" object, filled by DeviceInfoBuilder from the context and events, into the given
 * builder.
 */
package app.stats.transport

import android.content.Context
import events.payload.Event

class StatsBlock(private val context: Context, private val events: List<JsonBuilder>): (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.putObject("stats", DeviceInfoBuilder(context, events))
    }
}
