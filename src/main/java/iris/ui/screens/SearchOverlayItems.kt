/*
 * Renders one row per search hit for the search overlay. Each row is passed the hit, the
 * controller's channels and a click action that is remembered per row, so the action survives
 * recomposition.
 */
package iris.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import iris.protocol.SearchHit
import iris.state.IrisController

// The search overlay's LazyItemScope items lambda: one row per search hit.
internal class SearchOverlayItems(
    private val items: List<SearchHit>,
    private val controller: IrisController,
    private val onJump: (SearchHit) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
                                    // idx comes from the lazy list and must lie within items.
                                    val hit = items[idx]
                                    // Click target remembered per row, keyed on the
                                    // jump callback and the hit.
                                    val onHitClick = remember(onJump, hit) { SearchJumpAction(onJump, hit) }
                                    // Only the click action is remembered; the hit and channels go
                                    // straight through.
                                    SearchHitRow(hit, controller.channels, onHitClick)
    }
}
