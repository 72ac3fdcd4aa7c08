package iris.ui.screens

import androidx.compose.runtime.MutableState
import iris.data.MessageItem

/** Selects only this message and opens the delete confirmation from the menu. */
internal class ShowDeleteConfirmAction(
    private val item: MessageItem,
    private val selectedIds: MutableState<Set<String>>,
    private val deleteConfirmFromMenu: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Replaces, rather than adds to, any earlier selection.
        selectedIds.value = setOf(item.id)
        deleteConfirmFromMenu.value = true
        showDeleteConfirm.value = true
    }
}
