/*
 * Draws each kind of feed row as a composable. All of them share the card and panel modifiers and
 * the IrisColors palette. Actions arrive as lambdas or nullable lambdas, so these functions never
 * call the controller themselves. MessageBubble treats a message as settled once it is neither
 * streaming nor pending. Settling decides whether its reasoning starts collapsed.
 */
package iris.ui.screens

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.*
import iris.data.*
import iris.protocol.SearchHit
import iris.state.ToolDetail
import iris.ui.MarkdownText
import iris.ui.theme.IrisColors

/**
 * card keeps each row full width with margins around it. Every row composable here starts from it.
 */
private val card = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
/**
 * panel builds on card. The outer padding stays outside the rounded background, and the inner 8 dp
 * sits inside it.
 */
private val panel = card.background(IrisColors.surface, RoundedCornerShape(8.dp)).padding(8.dp)

@Composable
internal fun DaySeparator(label: String) {
    // The extra 8 dp stacks on card's 4 dp, giving a separator 12 dp of space above and below.
    Row(card.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f), color = IrisColors.divider)
        Text(label, Modifier.padding(horizontal = 12.dp), IrisColors.dim, fontSize = 12.sp)
        HorizontalDivider(Modifier.weight(1f), color = IrisColors.divider)
    }
}

@Composable
internal fun SystemMessage(item: MessageItem) {
    Text(item.text, card, IrisColors.dim, fontSize = 13.sp, fontStyle = FontStyle.Italic, textAlign = TextAlign.Center)
}

/** A tool call: its name, and at FULL its input and output. */
@Composable
internal fun ToolCard(item: ToolItem, detail: ToolDetail) {
    Column(panel) {
        Text("Tool: ${item.name}", color = IrisColors.statusGreen, fontSize = 13.sp)
        // At NAME, and at NOTHING too if the card is called with it, only the name line shows.
        if (detail == ToolDetail.FULL) {
            Text(item.input, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            Text(item.output, color = IrisColors.dim, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

@Composable
internal fun PickerCard(item: PickerItem, onPick: (String) -> Unit) {
    Column(panel) {
        Text(item.question)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (option in item.options) {
                // The chosen option is drawn filled and does nothing on click. Once picked is set,
                // every other option is disabled. Picking "staging" from staging and production
                // leaves production greyed out after the reload.
                if (option == item.picked) Button(onClick = {}) { Text(option) }
                else OutlinedButton(onClick = { onPick(option) }, enabled = item.picked == null) { Text(option) }
            }
        }
    }
}

@Composable
internal fun SearchHitRow(hit: SearchHit, channels: Map<String, String>, onClick: () -> Unit) {
    Column(card.clickable(onClick = onClick).padding(8.dp)) {
        // A guid missing from the channel map is shown as is.
        Text(channels[hit.channel] ?: hit.channel, color = IrisColors.statusGreen, fontSize = 12.sp)
        Text(hit.snippet)
    }
}

/** A user's or the agent's message; the menu offers only the actions that are not null. */
@Composable
internal fun MessageBubble(
    item: MessageItem, maxWidth: Dp, reasoningAutoCollapse: Boolean, onOpen: () -> Unit,
    selectMode: Boolean, selected: Boolean, onSelectToggle: () -> Unit, onToggleSelect: () -> Unit,
    onCopy: (() -> Unit)?, onDelete: (() -> Unit)?, onEnterSelect: (() -> Unit)?,
    runtimeFooterEnabled: Boolean, runtimeFooterFields: Set<String>,
) {
    // Also read by the reasoning toggle below to decide its starting state.
    val settled = !item.streaming && !item.pending
    Row(
        card,
        horizontalArrangement = if (item.fromUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox and a click on the bubble toggle the same selection.
        if (selectMode) Checkbox(selected, { onToggleSelect() })
        Column(
            Modifier.widthIn(max = maxWidth)
                .background(if (item.fromUser) IrisColors.userBubble else IrisColors.agentBubble, RoundedCornerShape(12.dp))
                .combinedClickable(onLongClick = onSelectToggle, onClick = if (selectMode) onToggleSelect else onOpen)
                .padding(10.dp),
        ) {
            item.reasoning?.let { reasoning ->
                // With auto-collapse on, a settled message's reasoning starts collapsed.
                var expanded by remember(settled, reasoningAutoCollapse) { mutableStateOf(!(settled && reasoningAutoCollapse)) }
                // The flag starts over whenever settled or the setting changes. Reasoning shown
                // while streaming therefore collapses once the message settles, and a manual
                // toggle lasts only until then.
                Text(if (expanded) "Reasoning ▾" else "Reasoning ▸", Modifier.clickable { expanded = !expanded }, IrisColors.dim, fontSize = 12.sp)
                if (expanded) Text(reasoning, color = IrisColors.dim, fontSize = 13.sp, fontStyle = FontStyle.Italic)
            }
            MarkdownText(item.text, IrisColors.text, 14.sp, isStreaming = item.streaming)
            // Keeps the runtime map's own order and drops keys not chosen. {model, tokens,
            // duration} with only tokens chosen gives "tokens: 412".
            val footer = item.runtime.filterKeys { it in runtimeFooterFields }
            if (runtimeFooterEnabled && footer.isNotEmpty()) {
                Text(footer.entries.joinToString("  ·  ") { "${it.key}: ${it.value}" }, color = IrisColors.dim, fontSize = 11.sp)
            }
        }
        // With every action null there is no menu button at all.
        if (onCopy != null || onDelete != null || onEnterSelect != null) {
            Box {
                var menu by remember { mutableStateOf(false) }
                IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, "Message menu", tint = IrisColors.dim) }
                DropdownMenu(menu, { menu = false }) {
                    for ((label, action) in listOf("Copy" to onCopy, "Delete" to onDelete, "Select" to onEnterSelect)) {
                        // The menu closes before the action runs, so an action that opens a dialog
                        // finds the menu already gone.
                        if (action != null) DropdownMenuItem({ Text(label) }, { menu = false; action() })
                    }
                }
            }
        }
    }
}
