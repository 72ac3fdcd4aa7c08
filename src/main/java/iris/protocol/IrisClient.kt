/*
 * Calls the Iris server's endpoints over blocking HTTP. Every call goes through send, which throws
 * IOException for a status of 300 or above. Reads decode the body text with kotlinx.serialization,
 * while delete and pick send JSON and discard the reply.
 */
package iris.protocol

import iris.data.ChatItem
import java.io.IOException
import java.net.*
import java.net.http.*
import kotlinx.serialization.*
import kotlinx.serialization.json.Json

@Serializable
data class SearchHit(val channel: String, val id: String, val snippet: String)

/** The HTTP client of the Iris server at baseUrl. */
class IrisClient(val baseUrl: String) {
    private val http = HttpClient.newHttpClient()

    private fun send(path: String, body: String? = null): String {
        // Trailing slashes on baseUrl are dropped before the path is joined. A non-null body makes
        // the request a POST; otherwise the builder's default GET is sent.
        val request = HttpRequest.newBuilder(URI(baseUrl.trimEnd('/') + path))
            .apply { if (body != null) POST(HttpRequest.BodyPublishers.ofString(body)) }
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() >= 300) throw IOException("HTTP ${response.statusCode()} for $path")
        return response.body()
    }

    fun channels(): Map<String, String> = Json.decodeFromString(send("/channels"))

    fun items(guid: String): List<ChatItem> = Json.decodeFromString(send("/channels/$guid/items"))

    /**
     * URLEncoder applies form encoding, so "deploy site" goes out as q=deploy+site.
     */
    fun search(query: String): List<SearchHit> =
        Json.decodeFromString(send("/search?q=" + URLEncoder.encode(query, Charsets.UTF_8)))

    fun delete(guid: String, ids: Set<String>) {
        send("/channels/$guid/delete", Json.encodeToString(ids))
    }

    fun pick(guid: String, id: String, option: String) {
        send("/channels/$guid/pick", Json.encodeToString(mapOf("id" to id, "option" to option)))
    }
}
