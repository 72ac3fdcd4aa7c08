/*
 * Stand-in for MarkdownHighlightedCode of the markdown renderer's -code module, which is not served
 * here: shows code highlighted by the Highlights builder it is handed, scrolling sideways.
 */
package com.mikepenz.markdown.compose.elements

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.LocalMarkdownColors
import dev.snipme.highlights.Highlights
import dev.snipme.highlights.model.*

@Composable
fun MarkdownHighlightedCode(code: String, language: String?, style: TextStyle, highlightsBuilder: Highlights.Builder) {
    val text = remember(code, language) {
        val highlights = highlightsBuilder.code(code)
            .language(SyntaxLanguage.getByName(language ?: "") ?: SyntaxLanguage.DEFAULT)
            .build().getHighlights()
        buildAnnotatedString {
            append(code)
            for (h in highlights) {
                val span = when (h) {
                    is ColorHighlight -> SpanStyle(color = Color(0xFF000000.toInt() or h.rgb))
                    is BoldHighlight -> SpanStyle(fontWeight = FontWeight.Bold)
                }
                addStyle(span, h.location.start, h.location.end)
            }
        }
    }
    Text(
        text,
        style = style,
        softWrap = false,
        modifier = Modifier.fillMaxWidth()
            .background(LocalMarkdownColors.current.codeBackground, RoundedCornerShape(8.dp))
            .horizontalScroll(rememberScrollState())
            .padding(12.dp),
    )
}
