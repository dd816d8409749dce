/*
 * Assembles a POST request to a fixed stats endpoint, posts it to a background looper thread and
 * routes the outcome to a caller's callback. Callers set the body with withJson and then call
 * execute, which wraps this builder in a RequestTask. The getters expose the URL, method, headers
 * and body for that task. deliverResult is where a response or an IOException reaches the
 * callback. ResponseParser.lastTime, set in execute, is shared state that deliverResult reads to
 * log how long the call took.
 */
package response

import android.os.Handler
import android.util.Log
import com.pelririx.android.stats.logging.StatsLogger
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

class RequestBuilder {

    private val url = "https://stats.service.example/stats"
    private val method = "POST"
    private val queryParams = HashMap<String, String?>()
    private val headers = HashMap<String, String>()

    private var body: ByteArray? = null
    private var callback: ResponseCallback? = null

    companion object {
        /**
         * The result of reset() is kept, and its pendingCount picks the thread that execute uses;
         * one set is shared by every builder, so each request doesn't start three more threads.
         */
        val threads = PriorityThreads().reset()
    }

    //region Http Stuff

    fun execute(callback: ResponseCallback): RequestBuilder {
        // Records the start time that deliverResult subtracts when it logs the duration of the
        // call.
        ResponseParser.lastTime = System.currentTimeMillis()

        this.callback = callback

        val task = RequestTask(this)
        // The priority selects the thread the request runs on
        val handlerThread = when (threads.pendingCount) {
            -2 -> threads.tertiaryThread
            -1 -> threads.secondaryThread
            // A pendingCount of -2, -1 or 0 picks the tertiary, secondary or default thread; any
            // other value picks no thread, and the task is not posted.
            0 -> threads.defaultThread
            else -> {
                null
            }
        }
        if (handlerThread != null) {
            // The Handler binds to the chosen thread's looper, so the task runs on that thread and
            // not on the caller's.
            val handler = Handler(handlerThread.getLooper())
            handler.post(task)
        }

        return this
    }

    fun deliverResult(response: Response?, e: IOException?) {
        if(StatsLogger.isDebugEnabled){
            StatsLogger.writeLog(
                Log.DEBUG,
                RequestBuilder::class.java,
                "TIME TAKEN FOR API CALL(MILLIS) : ${(System.currentTimeMillis() - ResponseParser.lastTime)}",
                null
            )
        }

        callback?.let {
            try {
                // onFailure runs when e is set; otherwise onSuccess gets the parsed JSON, or null
                // when there is no response.
                if (e != null) it.onFailure(e) else it.onSuccess(response?.jsonResponse)
                return
            } catch (ig: Exception) {
                // A callback that throws is caught here, and control then falls through to print
                // e.
                ig.printStackTrace()
            }
        }
        // Reached only when there is no callback or when the callback threw.
        e?.printStackTrace()
    }

    fun getUrl(): String { return url }
    fun getMethod(): String { return method }
    fun getBodyByte(): ByteArray? { return body }
    fun getHeaders(): MutableMap<String, String> { return headers }

    //endregion

    fun withJson(json: JsonBuilder): RequestBuilder {
        // The body becomes the UTF-8 bytes of the serialized JSON, and the Content-Type header
        // ends as application/json.
        val str: String? = json.toString()
        if (str == null) {
            body = null
        } else {
            headers["Content-Type"] = "text/plain"
            try {
                str.let { body = it.toByteArray(Charset.forName("UTF-8")) }
            } catch (exee: UnsupportedEncodingException) {
                exee.printStackTrace()
            }
        }
        headers["Content-Type"] = "application/json"
        return this
    }

    fun buildQueryString(): String {
        // An empty map returns an empty string, so no lone question mark is added to the URL.
        if (queryParams.isEmpty()) return ""

        val strQuery = StringBuilder("?")

        // Keys and values are form-encoded as UTF-8, and pairs follow HashMap iteration order,
        // which is not insertion order.
        for ((key, value) in queryParams) {
            try {
                strQuery.append(URLEncoder.encode(key, "UTF-8"))
                strQuery.append("=")
                strQuery.append(URLEncoder.encode(value, "UTF-8"))
            } catch (e: Exception) { e.printStackTrace() }
        }
        return strQuery.toString()
    }
}
