/*
 * Collects a POST request to the stats endpoint (URL, headers, query parameters, body) and runs it
 * on a background handler thread. setJsonBody serializes a JsonBuilder to UTF-8 bytes; send stores
 * the callback, records the start time in ResponseParser.requestTimestamp and posts an
 * HttpRequestTask holding this builder; sendResponse reports elapsed time and hands the response
 * or IOException to the stored callback. The body should be set before send, and sendResponse only
 * reaches a callback after send has stored one.
 */
package app.stats.transport

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import app.thread.priority.PriorityThreads
import com.pelririx.android.stats.logging.StatsLogger
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

/**
 * Builder for preparing a config or stats request that can be sent to a server.
 *
 * @constructor Creates an [HttpRequestBuilder] object.
 */
class HttpRequestBuilder {

    /**
     * Gets the HTTP method.
     *
     * @return The HTTP method.
     */
    val method: String = "POST"

    /**
     * Gets the query parameters used in this request.
     *
     * @return A map of query parameter names and their corresponding values.
     */
    private val queryParams: HashMap<String, String> = HashMap()

    /**
     * Gets the HTTP headers used in this request.
     *
     * @return A map of HTTP header names and their corresponding values.
     */
    val headers: HashMap<String, String> = HashMap()

    /**
     * Gets the URL to send the request to.
     *
     * @return The URL to send the request to.
     */
    var url: String = "https://stats.example/stats"

    /**
     * Gets the callback for the request.
     *
     * @return The callback for the request. This can be null.
     */
    var callback: HttpCallback? = null

    /**
     * Gets the body of the request.
     *
     * @return The body of the request. This can be null.
     */
    var body: ByteArray? = null

    private companion object {
        /**
         * Holds the handler threads and the state that selects which one runs the request; one
         * set is shared by every builder, so each request doesn't start three more threads.
         */
        val handlers : PriorityThreads = PriorityThreads().reset()
    }

    /**
     * Gets the query string for the request.
     *
     * @return The query string for the request.
     */
    fun getQueryString(): String {
        // An empty map gives "" so the result can be appended to the URL unchanged.
        if (this.queryParams.isEmpty()) {
            return ""
        } else {
            val sb = StringBuilder()
            sb.append("?")
            // Keys and values are URL-encoded as UTF-8 in HashMap order, e.g. a="x y" becomes
            // "?a=x+y"; an encoding failure is logged as an error and the loop continues.
            for ((key, value) in this.queryParams) {
                try {
                    sb.append(URLEncoder.encode(key, "UTF-8"))
                    sb.append("=")
                    sb.append(URLEncoder.encode(value, "UTF-8"))
                }catch (ex: Exception) {
                    StatsLogger.writeLog(Log.ERROR, HttpRequestBuilder::class.java, ex.message?:"getQueryString: exception", ex)
                }

            }
            return sb.toString()
        }
    }

    /**
     * Sets the JSON body for the request.
     *
     * @param json The JSON builder to use for the body.
     * @return The [HttpRequestBuilder] object.
     */
    fun setJsonBody(json: JsonBuilder): HttpRequestBuilder {

        val string = json.toString()

        body = if (string == null) {
            null
        } else {
            headers.put("Content-Type", "text/plain")
            try {
                // If encoding fails, body keeps its previous value.
                string.toByteArray(Charset.forName("UTF-8"))
            } catch (unsupportedEncodingException: UnsupportedEncodingException) {
                StatsLogger.writeLog(Log.ERROR, HttpRequestBuilder::class.java, unsupportedEncodingException.message?:"body: UnsupportedEncodingException", unsupportedEncodingException)
                body
            }
        }

        // Overrides the text/plain set above, so after this call Content-Type is always
        // application/json, even when body is null.
        headers.put("Content-Type", "application/json")

        return this
    }

    /**
     * Sends the request and returns a [HttpRequestBuilder] object.
     *
     * @param cb The callback to use for the request.
     * @return The [HttpRequestBuilder] object.
     */
    fun send(cb: HttpCallback): HttpRequestBuilder {
        // Shared static start time read by sendResponse; a second send before the first response
        // arrives resets it.
        ResponseParser.requestTimestamp = System.currentTimeMillis()
        this.callback = cb
        // Pick the handler thread that matches the current state
        val thread : HandlerThread? = when (handlers.state) {
            -2 -> {
                handlers.lowestThread}
            -1 -> {
                handlers.backgroundThread}
            0 -> {
                handlers.defaultThread}
            else -> null}
        // Each send makes a new Handler on the chosen thread's looper and posts a task that
        // receives this builder.
        if (thread != null) Handler(thread.looper).post(HttpRequestTask(this))

        return this
    }
    fun sendResponse(response: HttpResponse?, exception: IOException?) {
        if (StatsLogger.isDebugEnabled()) {
            StatsLogger.writeLog(
                Log.DEBUG,
                HttpRequestBuilder::class.java,
                "TIME TAKEN FOR API CALL(MILLIS) : ${System.currentTimeMillis() - ResponseParser.requestTimestamp}",
                null
            )
        }
        try {
            // An IOException takes precedence over the response; returning here skips the error
            // log below.
            if (callback != null) {
                if (exception != null) {
                    callback!!.onFailure(exception)
                } else {
                    callback!!.onResponse(response)
                }
                return }
        } catch (exc: Exception) {
            StatsLogger.writeLog(
                Log.ERROR,
                HttpRequestBuilder::class.java,
                exc.message ?: "sendResponse: exception",
                exc
            )
        }
        // Reached when no callback is set or the callback threw; the logged IOException may be
        // null.
        StatsLogger.writeLog(Log.ERROR, HttpRequestBuilder::class.java, exception?.message ?: "sendResponse: exception", exception)
    }
}
