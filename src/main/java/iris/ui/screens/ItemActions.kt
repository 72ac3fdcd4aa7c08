/*
 * Binds one feed item to what a row does with it, so a row can take a plain function value. The
 * classes call the controller or write the MutableStates that ChatScreen created. The selection
 * actions share toggleSelect, so emptying the set ends selection mode whichever path does it.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import iris.data.*
import iris.protocol.SearchHit
import iris.state.IrisController

/** Adds or removes id; emptying the selection ends selection mode. */
internal fun toggleSelect(selectedIds: MutableState<Set<String>>, selectionMode: MutableState<Boolean>, id: String) {
    val ids = selectedIds.value
    // With {a} selected, toggling a gives an empty set and turns selection mode off. Toggling b
    // gives {a, b}.
    selectedIds.value = if (id in ids) ids - id else ids + id
    if (selectedIds.value.isEmpty()) selectionMode.value = false
}

internal class OpenItemAction(private val controller: IrisController, private val item: MessageItem) : () -> Unit {
    override fun invoke() = controller.openItem(item)
}

/** The long-press: starts selection mode and toggles a selectable message. */
internal class SelectItemAction(
    private val selectable: Boolean,
    private val item: MessageItem,
    private val selectedIds: MutableState<Set<String>>,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A message that is not selectable leaves both selection mode and the set untouched.
        if (!selectable) return
        selectionMode.value = true
        // Mode is switched on before the toggle. A long press on the only selected message removes
        // it and so ends the mode again.
        toggleSelect(selectedIds, selectionMode, item.id)
    }
}

/** The menu's Select: starts selection mode with this message selected. */
internal class EnterSelectionAction(
    private val item: MessageItem,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectionMode.value = true
        // Only adds, so choosing Select on a message that is already selected keeps it selected.
        selectedIds.value += item.id
    }
}

internal class CopyItemAction(
    private val item: MessageItem,
    private val clipboard: ClipboardManager,
    private val toastMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(item.text))
        // ChatScreen clears the toast 1.5 s later.
        toastMessage.value = "Copied"
    }
}

internal class PickerAction(private val controller: IrisController, private val item: PickerItem) : (String) -> Unit {
    override fun invoke(option: String) = controller.pick(item, option)
}

internal class SearchJumpAction(private val onJump: (SearchHit) -> Unit, private val hit: SearchHit) : () -> Unit {
    override fun invoke() = onJump(hit)
}
