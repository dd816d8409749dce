package app.stats.transport

import org.json.JSONObject

/**
 * JSONObject with a helper for building nested objects.
 */
class JsonBuilder : JSONObject() {

    /**
     * Inside a builder block, "key".putObject { ... } puts a fresh nested JsonBuilder under that
     * key.
     */
    fun String.putObject(json: JsonBuilder.() -> Unit) {
        put(this, JsonBuilder().also { it.json() })
    }

}
