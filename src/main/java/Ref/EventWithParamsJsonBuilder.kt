/*
 * Writes the same fields as EventJsonBuilder, plus optional-params parsed from the stored string
 * into a JSONObject.
 */
package Ref

import org.json.JSONObject
import response.JsonBuilder

class EventWithParamsJsonBuilder(private val event: Event) : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.put("name", event.name.printableName)
        builder.put("id", event.eventId)
        builder.put("sequence", event.id)
        builder.put("time", event.time.toString())
        builder.put("cgid", event.cgid)
        // A null string puts null; a malformed string makes the JSONObject constructor throw
        // JSONException.
        builder.put("optional-params", event.optionalParams?.let(::JSONObject))
    }
}
