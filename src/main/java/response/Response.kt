/*
 * Wraps the raw body bytes and decodes them as UTF-8 text or as JSON.
 */
package response

import org.json.JSONObject
import java.util.TreeMap

/**
 * Server Response data
 */
class Response(
    val data: ByteArray,
    message: String,
    respHeaders: TreeMap<String, String>
) {
    fun toJson(): JSONObject {
        val bodyText = bodyText()
        // An empty body gives an empty JSONObject instead of the exception JSONObject("") would
        // throw.
        return if (bodyText.isEmpty()) JSONObject() else JSONObject(bodyText)
    }

    fun bodyText(): String {
        return Utf8Decoder.decodeUtf8(data)
    }
}
