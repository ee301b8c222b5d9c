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
 *   headers as ntfy reads them; kept in [messages], each with the next id and the time it arrived. Answers the
 *   message as JSON.
 * - `GET /<topic>/json?poll=1&since=<epoch s | hours such as 6h>`: the topic's messages published at or after
 *   `since`, oldest first, one JSON object a line {id, time, event:"message", topic, title, message, tags}.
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
                    val since = call.query["since"]?.let { sinceEpoch(it) } ?: return@route text("bad since", 400)
                    text(messages.filter { it.topic == parts[0] && it.time >= since }.joinToString("") { line(it) + "\n" })
                }
                else -> notFound()
            }
        }
    }

    private fun publish(topic: String, call: Call): Message {
        val tags = call.headers["tags"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        return Message("msg${nextId.incrementAndGet()}", System.currentTimeMillis() / 1000, topic,
            call.headers["title"] ?: "", call.text, tags).also { messages.add(it) }
    }

    /** `since` as epoch seconds: a number is one, `<n>h` counts n hours back from now. */
    private fun sinceEpoch(since: String): Long? = since.toLongOrNull()
        ?: since.removeSuffix("h").takeIf { it != since }?.toLongOrNull()?.let { System.currentTimeMillis() / 1000 - it * 3600 }

    private fun line(m: Message) = buildJsonObject {
        put("id", m.id); put("time", m.time); put("event", "message"); put("topic", m.topic)
        if (m.title.isNotEmpty()) put("title", m.title)
        put("message", m.message)
        if (m.tags.isNotEmpty()) putJsonArray("tags") { m.tags.forEach { add(it) } }
    }.toString()
}
