package iris.ui.screens

import androidx.compose.runtime.MutableState
import iris.data.MessageItem

/**
 * Toggles the selection of the item when it is selectable and selection mode is on.
 */
internal class ToggleSelectAction(
    private val selectable: Boolean,
    private val item: MessageItem,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing outside selection mode.
        if (selectable && selectionMode.value) toggleSelect(selectedIds, selectionMode, item.id)
    }
}
