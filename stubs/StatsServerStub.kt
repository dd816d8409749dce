/*
 * Stand-in for the SDK's two servers, the config server (https://stats-config.example/config) and
 * the stats server (https://stats.metrics.example/stats), which can't be had here. The host's
 * settings lead both names to this machine (stubs/hosts) and trust the key store that the build
 * makes (target/stubs.p12), so the SDK's own URLs reach this server on 127.0.0.1:443.
 *
 * /config: a body {"command":{"config":{...}}} with acid, apid and clid gets ret 0, a cgid that
 * stays the same for the same clid, and the config params set at start; one without them gets
 * ret 2. /stats: a body {"stats":{..., "events":[...]}} gets ret 0 and each event is recorded once
 * by its id; one without stats or events, or with an event without id, gets ret 2. A body that
 * is not JSON gets HTTP 400. Each request and answer is printed.
 *
 * Alone: mvn -q test-compile exec:java [-Dexec.args="<config-request-interval> <stats-request-interval> <log-batch>"]
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONException
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StatsServerStub(
    private val configParams: Map<String, Any> = mapOf(
        "config-request-interval" to 8, "stats-request-interval" to 8, "log-batch" to 50
    ),
    port: Int = 443,
) {
    /** One line a request: the path, the body received and the answer given. */
    class Exchange(val path: String, val request: JSONObject?, val status: Int, val answer: JSONObject?)

    val exchanges: MutableList<Exchange> = java.util.Collections.synchronizedList(mutableListOf())
    /** The recorded events, by id. */
    val events = java.util.concurrent.ConcurrentHashMap<String, JSONObject>()
    private val cgids = java.util.concurrent.ConcurrentHashMap<String, String>()

    val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/config") { answer(it, ::config) }
        createContext("/stats") { answer(it, ::stats) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun config(body: JSONObject): JSONObject {
        val config = body.optJSONObject("command")?.optJSONObject("config")
        val ids = listOf("acid", "apid", "clid").map { config?.optString(it, "") ?: "" }
        val answer = if (ids.any { it.isEmpty() }) {
            result(2, "missing acid, apid or clid")
        } else {
            val cgid = cgids.getOrPut(ids[2]) { "cg-${UUID.randomUUID()}" }
            result(0, null).put("config-params", JSONObject(configParams).put("cgid", cgid))
        }
        return JSONObject().put("command", JSONObject().put("config", answer))
    }

    private fun stats(body: JSONObject): JSONObject {
        val events = body.optJSONObject("stats")?.optJSONArray("events")
            ?: return result(2, "missing stats or events")
        val list = (0 until events.length()).map { events.optJSONObject(it) }
        if (list.any { it?.optString("id", "").isNullOrEmpty() }) return result(2, "an event without id")
        list.forEach { this.events.putIfAbsent(it!!.getString("id"), it) }
        return result(0, null)
    }

    private fun result(ret: Int, message: String?) = JSONObject().put("ret", ret).apply {
        if (message != null) put("message", message)
    }

    private fun answer(exchange: HttpExchange, handler: (JSONObject) -> JSONObject) {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = try { JSONObject(text) } catch (e: JSONException) { null }
        val answer = request?.let(handler)
        val status = if (answer == null) 400 else 200
        val bytes = (answer?.toString() ?: "not JSON").toByteArray()
        exchanges.add(Exchange(exchange.requestURI.path, request, status, answer))
        println("stub ${exchange.requestURI.path} <- ${request ?: text}")
        println("stub ${exchange.requestURI.path} -> $status ${answer ?: ""}")
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The TLS context of the key store that the build makes. */
        fun sslContext(): SSLContext {
            val password = "changeit".toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("stubs.keystore", "target/stubs.p12")).use { keyStore.load(it, password) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(keyStore, password)
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val names = listOf("config-request-interval", "stats-request-interval", "log-batch")
            val values = listOf(8, 8, 50).mapIndexed { i, default -> args.getOrNull(i)?.toInt() ?: default }
            StatsServerStub(names.zip(values).toMap()).start()
            println("stub: serving /config and /stats on https://127.0.0.1:443")
        }
    }
}
