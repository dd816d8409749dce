package app.stats.transport

import java.io.IOException

/**
 * Receives the outcome of a request sent by [HttpRequestBuilder]: the response, or the
 * IOException that stopped it.
 */
interface HttpCallback {
    fun onResponse(response: HttpResponse?)

    fun onFailure(e: IOException?)
}
