/*
 * toMap and toList call each other to turn nested org.json values into LinkedHashMap and ArrayList
 * trees, keeping key order as the keys iterator yields it. toEventList reads each array element as
 * an object and builds an Event from its fields.
 */
package app.stats.transport

import events.payload.Event
import com.pelririx.android.stats.events.EventNames
import org.json.JSONArray
import org.json.JSONObject

// JsonMapper.kt — JSON ↔ Kotlin collection bridge and event deserialization helpers
//
// Extension functions for converting between org.json types (JSONObject, JSONArray)
// and Kotlin collections (Map<String, Any>, List<Any>). Also provides a utility
// to rebuild typed Event objects from a JSON array.

fun JSONObject.toMap(): LinkedHashMap<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    for (key in keys()) {
        // A JSON null comes back as JSONObject.NULL and is stored as that object, not as Kotlin
        // null.
        var value = get(key)
        if (value is JSONArray) {
            value = value.toList()
        } else if (value is JSONObject) {
            value = value.toMap()
        }
        map[key] = value
    }
    return map
}

fun JSONArray.toList(): ArrayList<Any?> {
    val list = ArrayList<Any?>()
    for (i in 0 until this.length()) {
        var value = this[i]
        if (value is JSONArray) {
            value = value.toList()
        } else if (value is JSONObject) {
            value = value.toMap()
        }
        list.add(value)
    }
    return list
}

fun JSONArray.toEventList(): ArrayList<Event> {

    val events: ArrayList<Event> = ArrayList()
    for(i in 0 until this.length()){
        // A non-object element throws ClassCastException; a missing name, id, time or cgid makes
        // the getter throw JSONException.
        val eventJson = this[i] as JSONObject
        // Only an element with adunit gets that value; otherwise the Event's last field is null.
        if (eventJson.has("adunit")){
            val event = Event(
                EventNames.valueMap[eventJson.getString("name")]?: EventNames.AD_VIEWED,
                eventJson.getString("id"),
                eventJson.getLong("time"),
                eventJson.getString("cgid"),
                eventJson.getString("adunit")
            )
            events.add(event)
        }else{
            val event = Event(
                EventNames.valueMap[eventJson.getString("name")] ?: EventNames.AD_VIEWED,
                eventJson.getString("id"),
                eventJson.getLong("time"),
                eventJson.getString("cgid"),
                null
            )
            events.add(event)
        }

    }
    return events
}
