/*
 * Writes the same keys and UTC time-of-day string as the basic builder, then adds optional-params
 * as one nested object.
 */
package events.payload

import app.stats.transport.JsonBuilder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import org.json.JSONObject

/**
 * Writes the full payload for one event into a JsonBuilder: the basic fields plus
 * optional-params parsed as a JSON object.
 */
class FullEventJsonBuilder(private val event: Event) : (JsonBuilder) -> Unit{
    override fun invoke(requestBuilder: JsonBuilder): Unit = with(requestBuilder){
        put(NAME, event.name.printableName)
        put(ID, event.eventId)
        // The sequence comes from the event's numeric id, which is 0 for events built with the
        // secondary constructor.
        put(SEQUENCE, event.id)
        put(TIME, event.getTime().toString())
        val timePretty = Date(event.getTime()).let {
            SimpleDateFormat("HH:mm:ss.SSS").also { sdf ->
                sdf.timeZone = TimeZone.getTimeZone("UTC")
            }.format(it)
        }
        put(TIME_PRETTY, timePretty)
        put(CGID, event.cgid)
        // A null optionalParams puts null; otherwise the string is parsed with JSONObject, which
        // throws JSONException on invalid JSON, leaving the earlier fields already put.
        put(OPTIONAL_PARAMS, event.optionalParams?.let { JSONObject(it) })
    }

    companion object {
        private const val NAME = "name"
        private const val ID = "id"
        private const val SEQUENCE = "sequence"
        private const val TIME = "time"
        private const val TIME_PRETTY = "time-pretty"
        private const val CGID = "cgid"
        private const val OPTIONAL_PARAMS = "optional-params"
    }
}
