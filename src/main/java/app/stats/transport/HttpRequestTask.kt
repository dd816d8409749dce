/*
 * Performs a blocking HTTP exchange on whatever thread runs it and hands the result back through
 * the request builder. run calls openConnection, which applies the builder's URL, method, headers
 * and optional body and then connects. It then calls readResponse, which reads the status, headers
 * and full body and disconnects when done. readResponse reports its own outcome to the builder,
 * while run reports IOExceptions raised by openConnection.
 */
package app.stats.transport

import com.pelririx.android.stats.logging.StatsLogger

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.TreeMap

/**
 * Runs one request built by req and reports the outcome through req.sendResponse, either a
 * response or the exception that stopped it, as an IOException.
 */
internal class HttpRequestTask(@JvmField val req: HttpRequestBuilder) : Runnable {

    override fun run() {
        try {
            val connection = openConnection()
            readResponse(connection)
        } catch (exception: IOException) {
            // Only IOExceptions from opening the connection reach here; readResponse reports its
            // own exceptions, so sendResponse is not called twice.
            req.sendResponse(null, exception)
            StatsLogger.e(message = exception.message ?: "RequestTask run: IOException", throwable = exception)
        }
    }

    fun openConnection(): HttpURLConnection {
        val url = URL(req.url + req.getQueryString())
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = req.method
        connection.connectTimeout = 30 * 1000
        connection.doInput = true
        StatsLogger.d(message = "Http : URL : $url")
        StatsLogger.d(message = "Http : Method : ${req.method}")
        StatsLogger.d(message = "Http : Headers : ${req.headers}")

        if (req.body != null) {
            StatsLogger.d(message = "Http : req=${req.body?.toUtf8String()}")
        }

        // Headers are set before the body is written, because getOutputStream connects and request
        // properties can no longer be set after that.
        for ((key, value) in req.headers) {
            connection.setRequestProperty(key, value)
        }

        req.body?.let { payload ->
            connection.doOutput = true
            val os: OutputStream = connection.outputStream
            os.write(payload)
        }
        connection.connect()
        return connection
    }

    fun readResponse(connection: HttpURLConnection) {
        try {
            val responseBody = ByteArrayOutputStream()

            val responseCode = connection.responseCode
            // Codes 200 through 300 inclusive are logged at debug level, anything else as an
            // error.
            if (responseCode in 200..300)
                StatsLogger.d(message = "Http : Response Status Code : $responseCode")
            else
                StatsLogger.e(message = "Http : Response Status Code : $responseCode")
            val responseMessage = connection.responseMessage

            val responseHeaders =
                TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER).apply {
                    // headerFields keys the status line under null and is read-only, so it is
                    // copied and the null key removed. A case-insensitive TreeMap cannot hold a
                    // null key, and its ordering lets lookups such as Content-Length match any
                    // casing the server uses.
                    putAll(HashMap(connection.headerFields).apply {
                        remove(null)
                    })
                }

            // Codes 200 to 399 count as success and are read from inputStream; any other code is
            // read from errorStream.
            val success = responseCode in 200..399
            val responseStream =
                if (success) connection.inputStream else connection.errorStream

            // Declared body length, or -1 when the header is absent
            val responseLength = if (responseHeaders.containsKey("Content-Length")) {
                // Only the first Content-Length value is used; a non-numeric value throws and is
                // reported by the catch below.
                responseHeaders["Content-Length"]!![0].toInt()
            } else {
                -1
            }

            // Reads 4096-byte chunks until end of stream, so the whole body is held in memory
            // before the response is built.
            val buffer = ByteArray(4096)
            while (true) {
                val read = responseStream.read(buffer)
                if (read == -1) break
                responseBody.write(buffer, 0, read)
            }

            val body = responseBody.toByteArray()

            val response = HttpResponse(body, responseCode, responseMessage, responseHeaders)
            if (!success) StatsLogger.d(message = "Http : Response Body : ${response.getBodyString()}")

            req.sendResponse(response, null)
        } catch (exception: Exception) {
            StatsLogger.e(
                message = exception.message ?: "parseResponse: exception",
                throwable = exception
            )
            // Any other exception is wrapped, so the callback always receives an IOException.
            req.sendResponse(null, exception as? IOException ?: IOException(exception))
        } finally {
            // Runs on success and failure alike, releasing the connection after the body has been
            // read or the attempt has failed.
            connection.disconnect()
        }
    }


}
