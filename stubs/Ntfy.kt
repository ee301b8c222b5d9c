package stubs

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Stand-in for the ntfy push service (ntfy.sh) the battery alerts are published to.
 * - `POST /<topic>`: publishes the body as a message of that topic, with the `Title` and `Tags` (comma-separated)
 *   headers as ntfy reads them (or `X-Title`, `X-Tags`); kept in [messages], each with the next id and the time
 *   it arrived. Answers the message as JSON.
 * - `GET /<topic>/json?poll=1&since=<epoch s | duration such as 6h, 30m, 45s | all>`: the topic's messages
 *   published at or after `since`, oldest first, one JSON object a line {id, time, event:"message", topic, title,
 *   message, tags}.
 */
class Ntfy : StubServer() {
    class Message(val id: String, val time: Long, val topic: String, val title: String, val message: String, val tags: List<String>)

    val messages = CopyOnWriteArrayList<Message>()
    private val nextId = AtomicLong()

    init {
        route("/") { call ->
            val parts = call.path.trim('/').split('/')
            when {
                call.method == "POST" && parts.size == 1 && parts[0].isNotEmpty() -> json(line(publish(parts[0], call)))
                call.method == "GET" && parts.size == 2 && parts[1] == "json" -> {
                    val since = sinceEpoch(call.query["since"] ?: "all") ?: return@route text("bad since", 400)
                    text(messages.filter { it.topic == parts[0] && it.time >= since }.joinToString("") { line(it) + "\n" })
                }
                else -> notFound()
            }
        }
    }

    private fun publish(topic: String, call: Call): Message {
        val tags = (call.headers["tags"] ?: call.headers["x-tags"]).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        return Message("msg${nextId.incrementAndGet()}", System.currentTimeMillis() / 1000, topic,
            call.headers["title"] ?: call.headers["x-title"] ?: "", call.text, tags).also { messages.add(it) }
    }

    /** `since` as epoch seconds: a number is one, a duration counts back from now, "all" is 0. */
    private fun sinceEpoch(since: String): Long? {
        if (since == "all") return 0L
        since.toLongOrNull()?.let { return it }
        val unit = mapOf('s' to 1L, 'm' to 60L, 'h' to 3600L, 'd' to 86400L)[since.last()] ?: return null
        val n = since.dropLast(1).toLongOrNull() ?: return null
        return System.currentTimeMillis() / 1000 - n * unit
    }

    private fun line(m: Message) = buildJsonObject {
        put("id", m.id); put("time", m.time); put("event", "message"); put("topic", m.topic)
        if (m.title.isNotEmpty()) put("title", m.title)
        put("message", m.message)
        if (m.tags.isNotEmpty()) putJsonArray("tags") { m.tags.forEach { add(it) } }
    }.toString()
}
