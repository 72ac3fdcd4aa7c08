package iris.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that writes whether the chat list is scrolled to the bottom into the boolean state holder.
 */
internal class IsAtBottomCollector(private val isAtBottom: MutableState<Boolean>) : FlowCollector<Boolean> {
    /**
     * Each emission overwrites the state, so readers see only the latest value.
     */
    override suspend fun emit(value: Boolean) {
        isAtBottom.value = value
    }
}
