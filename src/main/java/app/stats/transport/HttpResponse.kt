/*
 * Holds one HTTP result: body bytes, status code, message and response headers, with the body
 * readable as text or JSON. Because a data class compares ByteArray fields by reference, equals,
 * hashCode and toString are overridden to use the array's contents. The headers have no accessor
 * and take part only in equality and printing.
 */
package app.stats.transport

import org.json.JSONObject

/**
 * Contains the response message, the response status code, the response body as a byte array.
 *
 * @property status The HTTP status code of the response.
 * @property message The message describing the response.
 * @property data The response body as a byte array.
 */
data class HttpResponse(private val data: ByteArray,private val status: Int,private val message: String, private val respHeaders: Map<String, List<String>>) {
    /**
     * Returns the HTTP status code of the response.
     * @return The status code of the HTTP response.
     */
    fun getStatus(): Int {
        return this.status
    }

    /**
     * Returns the message describing the response.
     * @return The message describing the HTTP response.
     */
    fun getMessage(): String {
        return this.message
    }

    /**
     * Returns the response body as a [JSONObject].
     * @return The [JSONObject] representation of the response body.
     */
    fun toJson(): JSONObject {
        val string = getBodyString()
        // An empty body gives an empty JSONObject; a non-empty body that isn't valid JSON makes
        // the constructor throw JSONException.
        if (string.isEmpty()) {
            return JSONObject()
        }
        return JSONObject(string)
    }

    /**
     * Returns the response body as a [String].
     * @return The [String] representation of the response body.
     */
    fun getBodyString(): String {
        return this.data.toUtf8String()
    }

    fun isSuccess(): Boolean {
        // Both ends are inclusive: 200 and 300 count as success, 301 does not.
        return status in 200..300
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HttpResponse

        if (!data.contentEquals(other.data)) return false
        if (status != other.status) return false
        if (message != other.message) return false
        return respHeaders == other.respHeaders
    }

    override fun hashCode(): Int {
        // Built from the same four fields as equals, with contentHashCode so equal bodies hash
        // alike.
        var result = data.contentHashCode()
        result = 31 * result + status
        result = 31 * result + message.hashCode()
        result = 31 * result + respHeaders.hashCode()
        return result
    }

    override fun toString(): String {
        // The body prints as byte values, e.g. "{}" as [123, 125].
        return "Response(data=" + data.contentToString() + ", status=" + status + ", message=" + message + ", respHeaders=" + respHeaders + ")"
    }
}
