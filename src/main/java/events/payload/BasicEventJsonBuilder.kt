/*
 * Writes one event's basic fields into the JsonBuilder passed at invoke time: name, event id,
 * sequence number, raw time as a string, a UTC time-of-day string, and cgid.
 */
package events.payload

import app.stats.transport.JsonBuilder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class BasicEventJsonBuilder (private val event: Event) : (JsonBuilder) -> Unit {
    override fun invoke(requestBuilder: JsonBuilder): Unit = with(requestBuilder) {
        put(NAME, event.name.printableName)
        put(ID, event.eventId)
        put(SEQUENCE, event.id)
        put(TIME, event.getTime().toString())
        // Date treats the time as milliseconds since the epoch, and the pattern keeps only the
        // time of day, so 90061001 ms becomes 01:01:01.001.
        val timePretty = Date(event.getTime()).let {
            SimpleDateFormat("HH:mm:ss.SSS").also { sdf ->
                sdf.timeZone = TimeZone.getTimeZone("UTC")
            }.format(it)
        }
        put(TIME_PRETTY, timePretty)
        put(CGID, event.cgid)
    }

    companion object {
        private const val NAME = "name"
        private const val ID = "id"
        private const val SEQUENCE = "sequence"
        private const val TIME = "time"
        private const val TIME_PRETTY = "time-pretty"
        private const val CGID = "cgid"
    }
}
