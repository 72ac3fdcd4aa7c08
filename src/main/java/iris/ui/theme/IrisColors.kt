/*
 * Holds the fixed colors that the feed, cards, bubbles, toasts and search rows draw with. Changing
 * one here changes every screen that reads it.
 */
package iris.ui.theme

import androidx.compose.ui.graphics.Color

object IrisColors {
    val background = Color(0xFF15171C)
    val surface = Color(0xFF23262E)
    val userBubble = Color(0xFF2B4A7A)
    val agentBubble = Color(0xFF2E323B)
    val text = Color(0xFFECEFF4)
    val dim = Color(0xFF9AA1AD)
    val statusGreen = Color(0xFF3FB950)
    val divider = Color(0xFF3A3F4A)
}
