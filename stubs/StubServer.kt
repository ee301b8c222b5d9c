package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Base of the stand-ins in this folder: a JDK HTTP server on 127.0.0.1, port 0. Each stand-in answers
 * from what it holds and is sent. Tests and the start command create, start and stop them.
 */
abstract class StubServer {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** What one request carries, and the answer a handler gives. */
    class Call(val method: String, val path: String, val query: Map<String, String>, val body: ByteArray, val headers: Map<String, String>) {
        val text: String get() = String(body, Charsets.UTF_8)
    }
    class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json")

    protected fun json(body: String, status: Int = 200) = Reply(status, body.toByteArray(), "application/json")
    protected fun text(body: String, status: Int = 200) = Reply(status, body.toByteArray(), "text/plain")
    protected fun notFound() = text("not found", 404)

    /** Answers every request whose path starts with [prefix]; the longest prefix wins. */
    protected fun route(prefix: String, handler: (Call) -> Reply) {
        server.createContext(prefix) { ex -> answer(ex, handler) }
    }

    private fun answer(ex: HttpExchange, handler: (Call) -> Reply) {
        val reply = try {
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
            handler(Call(ex.requestMethod, ex.requestURI.path, query, ex.requestBody.readBytes(), headers))
        } catch (e: Exception) {
            text("stub error: $e", 500)
        }
        ex.responseHeaders.add("Content-Type", reply.contentType)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) } else ex.close()
    }

    open fun start(): StubServer = apply { server.start() }
    fun stop() = server.stop(0)
}
