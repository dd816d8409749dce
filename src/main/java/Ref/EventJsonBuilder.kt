/*
 * Writes an Event into a JsonBuilder, sending eventId as "id", id as "sequence", and time as a
 * decimal string.
 */
package Ref

import response.JsonBuilder

class EventJsonBuilder(private val event: Event) : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.put("name", event.name.printableName)
        builder.put("id", event.eventId)
        builder.put("sequence", event.id)
        builder.put("time", event.time.toString())
        builder.put("cgid", event.cgid)
    }
}
