// Stand-in for the live backend (API server) the SDK talks to, which is not reachable here:
// a small JDK HttpServer on 127.0.0.1 (port chosen at start) serving, each from its own state,
// the seed document, the last published package document and a wallet ledger per hostUid.
// The wallet is a billing stand-in: every balance is 0/0 unless the caller's own setBalance sets one.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(private val listedHosts: List<String> = emptyList(), private val ttl: Long = 300) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ledger = ConcurrentHashMap<String, Pair<Long, Long>>()

    @Volatile
    private var packageDocument: String? = null

    val host: String get() = "127.0.0.1:" + server.address.port
    val baseUrl: String get() = "http://$host"

    fun start(): BackendStandIn {
        server.createContext("/seed") { reply(it, 200, seedDocument()) }
        server.createContext("/package") { reply(it, packageDocument?.let { 200 } ?: 404, packageDocument ?: "{}") }
        server.createContext("/wallet") { exchange ->
            val appId = exchange.requestHeaders.getFirst("X-App-Id")
            val hostUid = exchange.requestHeaders.getFirst("X-Host-Uid")
            if (appId.isNullOrBlank() || hostUid.isNullOrBlank()) {
                reply(exchange, 401, JSONObject().put("error", "appId and hostUid required").toString())
            } else {
                val (diamond, debt) = ledger[hostUid] ?: (0L to 0L)
                reply(exchange, 200, JSONObject().put("diamond", diamond).put("diamondDebt", debt).toString())
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    fun setBalance(hostUid: String, diamond: Long, diamondDebt: Long) {
        ledger[hostUid] = diamond to diamondDebt
    }

    fun publishPackage(document: String) {
        packageDocument = document
    }

    private fun seedDocument(): String =
        JSONObject().put("ttl", ttl).put("hosts", JSONArray(listOf(host) + listedHosts)).toString()

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
