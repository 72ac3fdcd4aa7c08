package iris.state

import androidx.compose.runtime.*
import iris.data.*
import iris.protocol.*
import java.io.IOException
import kotlinx.coroutines.*

enum class ToolDetail { NOTHING, NAME, FULL }

/** The client's state: the server's channels, the open channel and its items. */
class IrisController(private val client: IrisClient, private val scope: CoroutineScope = MainScope()) {
    /** guid -> name */
    var channels by mutableStateOf(emptyMap<String, String>()); private set
    var openChannel by mutableStateOf<String?>(null); private set
    var items by mutableStateOf(emptyList<ChatItem>()); private set
    var error by mutableStateOf<String?>(null); private set
    var hits by mutableStateOf(emptyList<SearchHit>()); private set
    /** The message open in the reader. */
    var reading by mutableStateOf<MessageItem?>(null)
    /** The message a search jump brings into view. */
    var focusId by mutableStateOf<String?>(null)
    private var fetching: Job? = null
    private var searching: Job? = null

    private fun io(block: suspend () -> Unit) = scope.launch {
        try {
            block()
        } catch (e: IOException) {
            error = "Cannot reach the Iris server at ${client.baseUrl}"
        }
    }

    private suspend fun <T> net(call: () -> T) = withContext(Dispatchers.IO) { call() }

    fun start() = io {
        channels = net { client.channels() }
        error = null
        channels.keys.firstOrNull()?.let { open(it) }
    }

    fun open(guid: String, focus: String? = null) {
        openChannel = guid
        focusId = focus
        reload()
    }

    /** Fetches the open channel, again about every second while it holds an unsettled message. */
    fun reload() {
        val guid = openChannel ?: return
        fetching?.cancel()
        fetching = io {
            do {
                items = net { client.items(guid) }
                error = null
                val unsettled = items.any { it is MessageItem && (it.streaming || it.pending) }
                if (unsettled) delay(1_000)
            } while (unsettled)
        }
    }

    fun openItem(item: MessageItem) {
        reading = item
    }

    fun pick(item: PickerItem, option: String) {
        val guid = openChannel ?: return
        io { net { client.pick(guid, item.id, option) }; reload() }
    }

    fun delete(ids: Set<String>) {
        val guid = openChannel ?: return
        io { net { client.delete(guid, ids) }; reload() }
    }

    /** Searches every channel; a blank query sends nothing and clears the hits. */
    fun search(query: String) {
        searching?.cancel()
        hits = emptyList()
        if (query.isNotBlank()) searching = io { hits = net { client.search(query) } }
    }
}
