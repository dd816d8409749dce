package app.stats.transport

import org.json.JSONObject

/**
 * JSONObject with a helper for building nested objects.
 */
class JsonBuilder : JSONObject() {

    /**
     * putObject("key") { ... } puts a fresh nested JsonBuilder, filled by the block, under that
     * key.
     */
    fun putObject(key: String, json: JsonBuilder.() -> Unit) {
        put(key, JsonBuilder().also { it.json() })
    }

}
