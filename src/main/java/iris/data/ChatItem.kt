/*
 * Defines the three kinds of feed entry the server returns, and kotlinx.serialization decodes each
 * element of a list into the class whose SerialName matches.
 */
package iris.data

import kotlinx.serialization.*

/** One entry of a channel's feed; its JSON "type" names the kind. */
@Serializable
sealed interface ChatItem {
    val id: String
}

/**
 * Fields that have defaults may be left out of the JSON and then decode to those defaults, so a
 * plain message needs only id, text and time.
 */
@Serializable
@SerialName("message")
data class MessageItem(
    override val id: String,
    val text: String,
    val time: Long,
    val isSystem: Boolean = false,
    val fromUser: Boolean = false,
    val streaming: Boolean = false,
    val pending: Boolean = false,
    val reasoning: String? = null,
    val runtime: Map<String, String> = emptyMap(),
) : ChatItem

@Serializable
@SerialName("tool")
data class ToolItem(override val id: String, val name: String, val input: String, val output: String) : ChatItem

@Serializable
@SerialName("picker")
data class PickerItem(override val id: String, val question: String, val options: List<String>, val picked: String? = null) : ChatItem
