/*
 * Renders one lazy-list row per index of a precomputed ChatRow list. Day rows become separators.
 * Item rows dispatch on their payload to a system message, a message bubble, a tool card or a
 * picker card. Screen-wide state (selection mode, selected ids, toast and delete-confirmation
 * slots, footer settings, tool detail level) arrives as State holders. That state is read during
 * composition, so rows recompose when it changes, and it is handed to per-row action objects that
 * are remembered per item.
 */
package iris.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.Dp
import iris.data.MessageItem
import iris.data.PickerItem
import iris.data.ToolItem
import iris.state.IrisController
import iris.state.ToolDetail

// The chat feed's LazyItemScope items lambda: one row per day separator or
// chat item (message, tool call or picker).
internal class ChatContentItems(
    private val items: List<ChatRow>,
    private val bubbleMaxWidth: Dp,
    private val controller: IrisController,
    private val clipboard: ClipboardManager,
    private val reasoningAutoCollapse: State<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val toastMessage: MutableState<String?>,
    private val deleteConfirmFromMenu: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val runtimeFooterEnabled: State<Boolean>,
    private val runtimeFooterFields: State<Set<String>>,
    private val toolDetail: State<ToolDetail>,
) {
    /**
     * Called with an index from the lazy list; scope is not used in the body.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
                        // idx must lie within items, or the lookup throws
                        // IndexOutOfBoundsException.
                        when (val row = items[idx]) {
                            is ChatRow.Day -> DaySeparator(row.label)
                            is ChatRow.Item -> when (val it = row.item) {
                                is MessageItem -> {
                                    if (it.isSystem) SystemMessage(it)
                                    else {
                                        // Copy / delete / selection are enabled
                                        // only on settled (neither streaming nor
                                        // pending) messages.
                                        val settled = !it.streaming && !it.pending
                                        // Reading the value here, during composition, makes
                                        // visible bubbles recompose when the setting changes.
                                        val reasoningAuto = reasoningAutoCollapse.value
                                        // Keyed on controller and message, so the same action
                                        // instance survives recomposition until either changes,
                                        // keeping onOpen stable.
                                        val onOpen = remember(controller, it) { OpenItemAction(controller, it) }
                                        // With selection mode on and the message still streaming,
                                        // this is false, so in-flight bubbles never show as
                                        // selectable.
                                        val selectMode = selectionMode.value && settled
                                        // An id already in selectedIds still shows unselected
                                        // while its message is streaming or pending.
                                        val selected = settled && it.id in selectedIds.value
                                        // settled is a key, so the action is rebuilt with the new
                                        // flag once the message settles.
                                        val onSelectToggle = remember(settled, it) { SelectItemAction(settled, it, selectedIds, selectionMode) }
                                        val onToggleSelect = remember(settled, it) { ToggleSelectAction(settled, it, selectionMode, selectedIds) }
                                        // Null rather than an action while unsettled; once
                                        // settled, the instance is remembered per clipboard and
                                        // item.
                                        val onCopyItem =
                                            if (!settled) null else remember(clipboard, it) { CopyItemAction(it, clipboard, toastMessage) }
                                        // Also null until settled; keyed only on the item, since
                                        // the state holders it captures come from this instance.
                                        val onDeleteItem =
                                            if (!settled) null else remember(it) { ShowDeleteConfirmAction(it, selectedIds, deleteConfirmFromMenu, showDeleteConfirm) }
                                        // Same null-until-settled rule, so an unsettled message
                                        // offers no way into selection mode.
                                        val onEnterSelect =
                                            if (!settled) null else remember(it) { EnterSelectionAction(it, selectionMode, selectedIds) }
                                        // Footer settings are unwrapped at call time.
                                        MessageBubble(
                                            it, bubbleMaxWidth,
                                            reasoningAutoCollapse = reasoningAuto,
                                            onOpen = onOpen,
                                            selectMode = selectMode,
                                            selected = selected,
                                            onSelectToggle = onSelectToggle,
                                            onToggleSelect = onToggleSelect,
                                            onCopy = onCopyItem,
                                            onDelete = onDeleteItem,
                                            onEnterSelect = onEnterSelect,
                                            runtimeFooterEnabled = runtimeFooterEnabled.value,
                                            runtimeFooterFields = runtimeFooterFields.value,
                                        )
                                    }
                                }
                                is ToolItem -> if (toolDetail.value != ToolDetail.NOTHING) ToolCard(it, toolDetail.value)
                                is PickerItem -> {
                                    // Keyed on controller and picker item, so each picker keeps
                                    // one action until its item changes.
                                    val onPick = remember(controller, it) { PickerAction(controller, it) }
                                    PickerCard(it, onPick)
                                }
                            }
                        }
    }
}
