/*
 * Builds the chat window from IrisController's state: a row of channel chips with search and
 * settings, a selection bar, the feed as a lazy list of chatRows, and the reader, delete and
 * search layers drawn on top. Selection, settings and toast live in MutableStates created here,
 * and the holders themselves go to SettingsMenu and ChatContentItems so those can write them. Two
 * effects steer scrolling. One jumps to controller.focusId once its row exists, and the other
 * keeps the feed pinned to its end while isAtBottom holds.
 */
package iris.ui.screens

import androidx.compose.foundation.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.*
import iris.protocol.SearchHit
import iris.state.*
import iris.ui.MarkdownText
import iris.ui.theme.IrisColors
import kotlinx.coroutines.*

val RuntimeFields = listOf("model", "tokens", "duration")

@Composable
fun ChatScreen(controller: IrisController) {
    // These states live here, not in the controller, so they start over whenever ChatScreen leaves
    // and re-enters composition.
    val reasoningAutoCollapse = remember { mutableStateOf(true) }
    val selectionMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    val toastMessage = remember { mutableStateOf<String?>(null) }
    // Read by the delete dialog's Cancel and outside-click. When true, those also end selection
    // mode. The selection bar's Delete sets it false, so cancelling from the bar keeps the
    // selection.
    val deleteConfirmFromMenu = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val runtimeFooterEnabled = remember { mutableStateOf(true) }
    val runtimeFooterFields = remember { mutableStateOf(RuntimeFields.toSet()) }
    val toolDetail = remember { mutableStateOf(ToolDetail.FULL) }
    // Both the bottom-pinning collector and the scroll-to-bottom button read this flag. Code that
    // moves the list on purpose sets it first.
    val isAtBottom = remember { mutableStateOf(true) }
    var searching by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // chatRows runs again only when the items list differs by equals from the last one. An
    // identical refetch reuses the rows.
    val rows = remember(controller.items) { chatRows(controller.items) }
    val focus = controller.focusId
    // Reruns when rows or focus change, so a jump into another channel waits until that channel's
    // rows arrive. focusId is cleared only once the row is found. isAtBottom is lowered before
    // scrolling, otherwise the pinning effect below would see the feed leave the bottom and pull
    // it straight back down.
    LaunchedEffect(rows, focus) {
        val index = rows.indexOfFirst { it is ChatRow.Item && rowKey(it) == focus }
        if (index >= 0) {
            isAtBottom.value = false
            listState.scrollToItem(index)
            controller.focusId = null
        }
    }
    // A feed at the bottom stays there as rows arrive or grow, which leave the first visible row
    // where it was; the user's scrolling moves it and lets the feed go.
    LaunchedEffect(listState) {
        val collector = IsAtBottomCollector(isAtBottom)
        // count and position hold the item total and the first visible (index, offset) from the
        // previous emission.
        var count = 0
        var position: Any? = null
        fun now() = listState.run { firstVisibleItemIndex to firstVisibleItemScrollOffset }
        // Pinned case, with the previous emission at 20 items and position (15, 40). A streaming
        // reply grows, so the list can scroll again while the total stays 20 and the position is
        // still (15, 40): jump to the end. A new row makes the total 21: jump. If the user scrolls
        // up, the position becomes (14, 0) with the total unchanged, so false goes to the
        // collector instead. The at == now() check drops a snapshot that a newer scroll has
        // already overtaken. The offset Int.MAX_VALUE asks for the very end of the last item.
        snapshotFlow { Triple(!listState.canScrollForward, listState.layoutInfo.totalItemsCount, now()) }
            .collect { (atBottom, total, at) ->
                if (!atBottom && isAtBottom.value && (total != count || at == position) && at == now()) listState.scrollToItem(total - 1, Int.MAX_VALUE)
                else collector.emit(atBottom)
                // Both are updated on every emission, whichever branch ran, so each comparison is
                // against the latest state.
                count = total
                position = at
            }
    }
    // Keyed on the text. A new message restarts the 1.5 s timer, while the same text set again
    // within that time keeps the first timer. Setting it to null also reruns the effect, which
    // only sets null again.
    LaunchedEffect(toastMessage.value) {
        delay(1_500)
        toastMessage.value = null
    }

    Column(Modifier.fillMaxSize().background(IrisColors.background)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            for ((guid, name) in controller.channels) {
                FilterChip(guid == controller.openChannel, {
                    // Opening a channel re-arms pinning, so the new feed opens at its end.
                    isAtBottom.value = true
                    controller.open(guid)
                }, { Text(name) }, Modifier.padding(4.dp))
            }
            Spacer(Modifier.weight(1f))
            IconButton({ searching = true }) { Icon(Icons.Default.Search, "Search") }
            SettingsMenu(toolDetail, reasoningAutoCollapse, runtimeFooterEnabled, runtimeFooterFields)
        }
        if (selectionMode.value) {
            Row(Modifier.fillMaxWidth().background(IrisColors.surface).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${selectedIds.value.size} selected", Modifier.weight(1f))
                // Opened from this bar, the dialog's Cancel leaves the selection intact.
                TextButton({ deleteConfirmFromMenu.value = false; showDeleteConfirm.value = true }) { Text("Delete") }
                TextButton({ selectionMode.value = false; selectedIds.value = emptySet() }) { Text("Cancel") }
            }
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val error = controller.error
            // An error replaces the whole feed. The controller clears it on the next successful
            // fetch.
            if (error != null) Text(error, Modifier.align(Alignment.Center))
            else LazyColumn(Modifier.fillMaxSize(), listState) {
                // Rows are keyed by rowKey: the item id, or the label for a day separator. A row's
                // remembered state, such as a bubble's expanded reasoning, therefore survives
                // refetches. Ids must be unique within a channel and must differ from every day
                // label.
                items(
                    rows.size,
                    ItemKeyAt(::rowKey, rows),
                    ItemContentTypeAt(NullItemKey, rows),
                ) {
                    // Passes on three quarters of the feed's width as the row width limit; an 800
                    // dp feed gives 600 dp.
                    ChatContentItems(
                        rows, maxWidth * 0.75f, controller, LocalClipboardManager.current, reasoningAutoCollapse,
                        selectionMode, selectedIds, toastMessage, deleteConfirmFromMenu, showDeleteConfirm,
                        runtimeFooterEnabled, runtimeFooterFields, toolDetail,
                    )(this, it)
                }
            }
            if (!isAtBottom.value && error == null) {
                // isAtBottom is set before the scroll, so the pinning effect treats the jump as
                // pinned and keeps following new rows.
                SmallFloatingActionButton(
                    { scope.launch { isAtBottom.value = true; listState.scrollToItem(rows.lastIndex, Int.MAX_VALUE) } },
                    Modifier.align(Alignment.BottomEnd).padding(16.dp),
                ) { Icon(Icons.Default.ArrowDownward, "Scroll to bottom") }
            }
            // The toast text is drawn here until the timer effect above clears it.
            toastMessage.value?.let {
                Text(it, Modifier.align(Alignment.BottomCenter).padding(24.dp).background(IrisColors.surface, RoundedCornerShape(16.dp)).padding(16.dp, 8.dp))
            }
        }
    }

    // reading holds the item as it was when opened, so later refetches do not change the text in
    // the reader.
    controller.reading?.let { item ->
        AlertDialog(
            { controller.reading = null },
            { TextButton({ controller.reading = null }) { Text("Close") } },
            text = { Box(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) { MarkdownText(item.text, IrisColors.text, 15.sp) } },
        )
    }
    if (showDeleteConfirm.value) {
        // dropSelection decides whether closing also ends selection mode and empties the set.
        fun close(dropSelection: Boolean) {
            showDeleteConfirm.value = false
            if (dropSelection) {
                selectionMode.value = false
                selectedIds.value = emptySet()
            }
        }
        AlertDialog(
            { close(deleteConfirmFromMenu.value) },
            { TextButton({ controller.delete(selectedIds.value); close(true) }) { Text("Delete") } },
            dismissButton = { TextButton({ close(deleteConfirmFromMenu.value) }) { Text("Cancel") } },
            text = { Text("Delete ${selectedIds.value.size} message(s)?") },
        )
    }
    // A hit closes the overlay and opens its channel with the hit's id as focus. The focus effect
    // then scrolls to it once the rows load.
    if (searching) {
        SearchOverlay(controller, onClose = { searching = false }) { hit ->
            searching = false
            controller.open(hit.channel, hit.id)
        }
    }
}

@Composable
private fun SettingsMenu(
    toolDetail: MutableState<ToolDetail>,
    reasoningAutoCollapse: MutableState<Boolean>,
    runtimeFooterEnabled: MutableState<Boolean>,
    runtimeFooterFields: MutableState<Set<String>>,
) {
    // Choices only change state and never set open to false, so the menu stays open for several
    // changes in a row.
    var open by remember { mutableStateOf(false) }
    @Composable
    fun Choice(label: String, checked: Boolean, enabled: Boolean = true, onClick: () -> Unit) =
        DropdownMenuItem({ Text(label) }, onClick, leadingIcon = { if (checked) Icon(Icons.Default.Check, null) }, enabled = enabled)
    Box {
        IconButton({ open = true }) { Icon(Icons.Default.Settings, "Settings") }
        DropdownMenu(open, { open = false }) {
            // One entry for each ToolDetail value, checked on the current one and labelled from
            // the lowercased name, for example "Tools: full".
            for (detail in ToolDetail.entries) {
                Choice("Tools: ${detail.name.lowercase()}", toolDetail.value == detail) { toolDetail.value = detail }
            }
            Choice("Collapse reasoning", reasoningAutoCollapse.value) { reasoningAutoCollapse.value = !reasoningAutoCollapse.value }
            Choice("Runtime footer", runtimeFooterEnabled.value) { runtimeFooterEnabled.value = !runtimeFooterEnabled.value }
            val fields = runtimeFooterFields.value
            for (field in RuntimeFields) {
                // Field choices are greyed out while the footer is off, but they keep their checks
                // for when it comes back.
                Choice("Footer: $field", field in fields, runtimeFooterEnabled.value) {
                    // fields is the set read at composition. Each click toggles one field and
                    // stores a new set.
                    runtimeFooterFields.value = if (field in fields) fields - field else fields + field
                }
            }
        }
    }
}

/** Searches every channel as the query is typed; a hit's click jumps to its message. */
@Composable
private fun SearchOverlay(controller: IrisController, onClose: () -> Unit, onJump: (SearchHit) -> Unit) {
    var query by remember { mutableStateOf("") }
    // Clears hits left over from an earlier opening. A blank query sends no request.
    LaunchedEffect(Unit) { controller.search("") }
    Column(Modifier.fillMaxSize().background(IrisColors.background)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each keystroke calls search, which cancels the request still in flight and clears
            // the hits before sending the new one.
            TextField(query, { query = it; controller.search(it) }, Modifier.weight(1f).padding(8.dp), placeholder = { Text("Search all channels") }, singleLine = true)
            IconButton(onClose) { Icon(Icons.Default.Close, "Close search") }
        }
        val hits = controller.hits
        if (query.isNotBlank() && hits.isEmpty()) Text("No messages found", Modifier.padding(16.dp), IrisColors.dim)
        LazyColumn {
            // No key is given, so hits are keyed by position and each new search reuses rows by
            // index.
            items(hits.size, contentType = ItemContentTypeAt(NullItemKey, hits)) {
                SearchOverlayItems(hits, controller, onJump)(this, it)
            }
        }
    }
}
