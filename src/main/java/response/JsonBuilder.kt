/*
 * Extends JSONObject so that nested objects can be built inside receiver lambdas through
 * putObject.
 */
package response

import org.json.JSONObject

class JsonBuilder: JSONObject() {
    fun putObject(key: String, json: JsonBuilder.() -> Unit) {
        val builder = JsonBuilder()
        builder.json()
        put(key, builder)
    }
}
