package iris.ui.screens

import iris.data.*
import java.time.*
import java.time.format.DateTimeFormatter

sealed interface ChatRow {
    data class Day(val label: String) : ChatRow
    data class Item(val item: ChatItem) : ChatRow
}

private val dayFormat = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy")

/** The feed's rows: a Day row before the first item of each calendar day, by the messages' time. */
fun chatRows(items: List<ChatItem>): List<ChatRow> {
    var day: LocalDate? = null
    return items.flatMap { item ->
        val date = (item as? MessageItem)?.let { Instant.ofEpochMilli(it.time).atZone(ZoneId.systemDefault()).toLocalDate() }
        val row = ChatRow.Item(item)
        if (date == null || date == day) listOf(row) else listOf(ChatRow.Day(date.format(dayFormat)), row).also { day = date }
    }
}

fun rowKey(row: Any?): Any = when (row) {
    is ChatRow.Item -> row.item.id
    else -> (row as ChatRow.Day).label
}
