// Stand-in for the chat-completions server that the app calls (https://chat.service.example), which can't be
// had here. It answers POST /v1/chat/completions on 127.0.0.1 in the shape MainActivity parses, computing its
// reply from the request: the text quoted in the last user message, as its faithful rewording.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ChatCompletionsStub : AutoCloseable {
    /** The bodies of the requests received on the chat path, in order. */
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}$PATH"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val (code, reply) =
                if (exchange.requestMethod != "POST" || exchange.requestURI.path != PATH) 404 to "{}"
                else {
                    requests.add(body)
                    val content = reply(JSONObject(body))
                    if (content == null) 400 to "{}"
                    else 200 to JSONObject().put("choices", JSONArray().put(JSONObject().put("message",
                        JSONObject().put("role", "assistant").put("content", content)))).toString()
                }
            val bytes = reply.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** The quoted text of the last user message, trimmed and cut to max_tokens words; null without one. */
    private fun reply(request: JSONObject): String? {
        val messages = request.optJSONArray("messages") ?: return null
        val prompt = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }
            .firstOrNull { it.optString("role") == "user" }?.optString("content") ?: return null
        val quoted = prompt.substringAfter(" '").substringBeforeLast("'").trim()
        return quoted.split(Regex("\\s+")).take(request.optInt("max_tokens", Int.MAX_VALUE)).joinToString(" ")
    }

    override fun close() = server.stop(0)

    companion object {
        const val PATH = "/v1/chat/completions"
    }
}
