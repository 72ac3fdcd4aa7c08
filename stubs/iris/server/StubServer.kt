/*
 * Stand-in for the Iris server: serves the channels of a JSON file ({"<guid>": {"name": ...,
 * "items": [...]}}) over the wire protocol of DESIGN.md, on localhost.
 * Run: iris.server.StubServerKt <file> [port, default 8765]
 */
package iris.server

import com.sun.net.httpserver.HttpServer
import iris.data.*
import iris.protocol.*
import java.io.File
import java.net.*
import kotlinx.serialization.*
import kotlinx.serialization.json.Json

@Serializable
class Channel(val name: String, var items: List<ChatItem>)

class StubServer(private val channels: Map<String, Channel>) {
    /** How much of each streaming message's text has been sent. */
    private val sent = mutableMapOf<String, Int>()

    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery?.removePrefix("q=")?.let { URLDecoder.decode(it, Charsets.UTF_8) }
            val (status, body) = handle(exchange.requestURI.path, query, exchange.requestBody.readAllBytes().decodeToString())
            val bytes = body?.encodeToByteArray()
            exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (bytes != null) it.write(bytes) }
        }
        start()
    }

    @Synchronized
    fun handle(path: String, query: String?, body: String): Pair<Int, String?> {
        val parts = path.trim('/').split('/')
        if (path == "/channels") return 200 to Json.encodeToString(channels.mapValues { it.value.name })
        if (path == "/search") return 200 to Json.encodeToString(search(query.orEmpty()))
        val channel = channels[parts.getOrNull(1)] ?: return 404 to null
        when (parts.getOrNull(2)) {
            "items" -> {
                val out = channel.items.map(::streamed)
                // A pending message stops being pending once fetched; a streaming one when all is sent.
                channel.items = channel.items.map {
                    if (it !is MessageItem) it
                    else it.copy(pending = false, streaming = it.streaming && sent.getValue(it.id) < it.text.length)
                }
                return 200 to Json.encodeToString(out)
            }
            "delete" -> {
                val ids = Json.decodeFromString<List<String>>(body)
                channel.items = channel.items.filterNot { it is MessageItem && it.id in ids }
            }
            "pick" -> {
                val pick = Json.decodeFromString<Map<String, String>>(body)
                if (channel.items.none { it is PickerItem && it.id == pick["id"] }) return 404 to null
                channel.items = channel.items.map { if (it is PickerItem && it.id == pick["id"]) it.copy(picked = pick["option"]) else it }
            }
            else -> return 404 to null
        }
        return 204 to null
    }

    /** A streaming message as this fetch sends it: a part more of its text each time. */
    private fun streamed(item: ChatItem): ChatItem {
        if (item !is MessageItem || !item.streaming) return item
        val count = (sent[item.id] ?: 0) + STREAM_STEP
        sent[item.id] = count
        return if (count >= item.text.length) item.copy(streaming = false) else item.copy(text = item.text.take(count))
    }

    private fun search(query: String) = channels.flatMap { (guid, channel) ->
        channel.items.filterIsInstance<MessageItem>().mapNotNull { message ->
            val at = message.text.indexOf(query, ignoreCase = true)
            if (at < 0 || query.isBlank()) null
            else SearchHit(guid, message.id, message.text.substring(maxOf(0, at - 40), minOf(message.text.length, at + query.length + 40)).replace('\n', ' '))
        }
    }

    companion object {
        const val STREAM_STEP = 60

        fun load(file: File) = StubServer(Json.decodeFromString<Map<String, Channel>>(file.readText()))
    }
}

fun main(args: Array<String>) {
    StubServer.load(File(args[0])).start(args.getOrElse(1) { "8765" }.toInt())
}
