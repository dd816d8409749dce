/*
 * Converts org.json trees into plain Kotlin maps and lists, and parses a JSON array of event
 * objects into Event values.
 */
package response

import com.pelririx.android.stats.events.EventNames
import events.Event
import org.json.JSONArray
import org.json.JSONObject

object JsonMapper {
    /**
     * Recurses into nested objects and arrays; the LinkedHashMap keeps keys in the order keys()
     * yields them, and a JSON null arrives as JSONObject.NULL rather than Kotlin null.
     */
    fun JSONObject.toMap(): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (key in keys()) {
            val value = when (val value = get(key)) {
                is JSONArray -> value.toAnyList()
                is JSONObject -> value.toMap()
                else -> value
            }
            map[key] = value
        }
        return map
    }

    /**
     * Uses the same recursion as toMap and keeps index order; an empty array gives an empty list.
     */
    fun JSONArray.toAnyList(): List<Any?> {
        val list = ArrayList<Any?>()
        for (index in 0 until length()) {
            val value = when (val value = get(index)) {
                is JSONArray -> value.toAnyList()
                is JSONObject -> value.toMap()
                else -> value
            }
            list.add(value)
        }
        return list
    }

    fun JSONArray.toEventList(): List<Event> {
        val list = ArrayList<Event>()
        for (index in 0 until length()) {
            // The cast fails for any element that is not an object, and getString or getLong throw
            // JSONException when name, id, time or cgid is missing.
            val obj = get(index) as JSONObject

            // An unknown name falls back to AD_VIEWED, and adunit stays null when the key is
            // absent.
            val event = Event(
                name = EventNames.valueMap[obj.getString("name")] ?: EventNames.AD_VIEWED,
                id = obj.getString("id"),
                time = obj.getLong("time"),
                callGroupId = obj.getString("cgid"),
                adunit = if (obj.has("adunit")) obj.getString("adunit") else null
            )
            list.add(event)
        }
        return list
    }
}
