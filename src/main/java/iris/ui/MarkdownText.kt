/*
 * Renders a markdown string with Compose, building colors and typography from one base text style
 * set by the caller. Inline code spans are drawn by a custom annotator as tappable links that copy
 * their text and turn green for a short time. The `copiedCode` state is shared between the click
 * handler, which sets it, and the annotator, which reads it to pick a style. Fenced and indented
 * code blocks go either to `HtmlArtifactCard` or to `CodeBlockWithCopy`, which draws highlighted
 * code with a copy button. Until parsing is ready, the raw text is shown unformatted.
 */
package iris.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.MarkdownCodeBlock
import com.mikepenz.markdown.compose.elements.MarkdownCodeFence
import com.mikepenz.markdown.compose.elements.MarkdownHighlightedCode
import com.mikepenz.markdown.compose.elements.MarkdownTable
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.markdownAnnotator
import com.mikepenz.markdown.model.rememberMarkdownState
import com.mikepenz.markdown.utils.getUnescapedTextInNode
import dev.snipme.highlights.Highlights
import dev.snipme.highlights.model.SyntaxThemes
import iris.ui.theme.IrisColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.intellij.markdown.MarkdownElementTypes

/**
 * Draws `text` as markdown; when `isStreaming` is true, every code block goes to
 * `CodeBlockWithCopy` and never to `HtmlArtifactCard`.
 */
@Composable
fun MarkdownText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    isStreaming: Boolean = false,
) {
    // Parsed state is built from the raw text, and the `loading` slot below covers the time before
    // it is ready.
    val markdownState = rememberMarkdownState(text)
    // Remembered once, so all code blocks in this composable share one dark-theme builder across
    // recompositions.
    val highlightsBuilder = remember {
        Highlights.Builder().theme(SyntaxThemes.default(darkMode = true))
    }

    val baseStyle = TextStyle(color = color, fontSize = fontSize)
    // This translucent white is also passed to `markdownColor` below.
    val codeSpanColor = Color.White.copy(alpha = 0.08f)
    val codeSpanStyle = baseStyle.copy(
        fontFamily = FontFamily.Monospace,
        background = codeSpanColor,
    ).toSpanStyle()
    // Used instead of `codeSpanStyle` for any span whose text equals `copiedCode`.
    val copiedCodeSpanStyle = baseStyle.copy(
        fontFamily = FontFamily.Monospace,
        background = IrisColors.statusGreen.copy(alpha = 0.3f),
    ).toSpanStyle()
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Holds the text of the last copied span, or null. Matching is by text, so if `foo` appears
    // twice, tapping one highlights both.
    val copiedCode = remember { mutableStateOf<String?>(null) }

    // Inline code spans become links that copy their text to the clipboard
    val annotator = markdownAnnotator { content, child ->
        if (child.type == MarkdownElementTypes.CODE_SPAN) {
            // A span such as `` `abc` `` has three children: backtick, text, backtick. `subList(1,
            // 2)` keeps only the text. With fewer than three children, all of them are kept.
            val codeText = child.children
                .let { children ->
                    if (children.size >= 3) children.subList(1, children.size - 1) else children
                }
                .joinToString("") { it.getUnescapedTextInNode(content) }

            val selectedStyle = if (codeText == copiedCode.value) {
                copiedCodeSpanStyle
            } else {
                codeSpanStyle
            }

            withStyle(selectedStyle) {
                // The listener passed here runs on click, so the `iris:copy-code` URL is not
                // opened. The same style is given for every link state so the span keeps its look
                // when focused, hovered or pressed.
                pushLink(LinkAnnotation.Url("iris:copy-code", TextLinkStyles(selectedStyle, selectedStyle, selectedStyle, selectedStyle)) {
                    clipboard.setText(AnnotatedString(codeText))
                    copiedCode.value = codeText
                    // Clears the highlight after 1.5 s, which returns the span to `codeSpanStyle`.
                    scope.launch {
                        delay(1_500L)
                        copiedCode.value = null
                    }
                })
                append(codeText)
                // Closes the link pushed above, so it covers only `codeText`. `withStyle` then
                // pops the style after the block.
                pop()
            }

            // Returning true marks the node as drawn here; false leaves other nodes to the default
            // annotation.
            true
        } else {
            false
        }
    }

    // Heading sizes scale from `fontSize`: at 16sp, h1 is 20.8sp, h2 19.2sp and h3 17.6sp. Code
    // blocks use 0.9×, giving 14.4sp, and tables use 0.95×.
    Markdown(
        markdownState,
        colors = markdownColor(
            color,
            Color.Black.copy(alpha = 0.8f),
            codeSpanColor,
            IrisColors.divider,
            Color.White.copy(alpha = 0.03f),
        ),
        typography = markdownTypography(
            h1 = baseStyle.copy(fontSize = fontSize * 1.3f, fontWeight = FontWeight.Bold),
            h2 = baseStyle.copy(fontSize = fontSize * 1.2f, fontWeight = FontWeight.Bold),
            h3 = baseStyle.copy(fontSize = fontSize * 1.1f, fontWeight = FontWeight.Bold),
            h4 = baseStyle.copy(fontWeight = FontWeight.Bold),
            h5 = baseStyle.copy(fontWeight = FontWeight.Bold),
            h6 = baseStyle.copy(fontWeight = FontWeight.Bold),
            text = baseStyle,
            code = baseStyle.copy(fontSize = fontSize * 0.9f, fontFamily = FontFamily.Monospace),
            inlineCode = baseStyle.copy(fontFamily = FontFamily.Monospace),
            quote = baseStyle.copy(fontStyle = FontStyle.Italic),
            paragraph = baseStyle,
            ordered = baseStyle,
            bullet = baseStyle,
            list = baseStyle,
            textLink = TextLinkStyles(
                style = baseStyle.copy(
                    textDecoration = TextDecoration.Underline,
                ).toSpanStyle(),
            ),
            table = baseStyle.copy(fontSize = fontSize * 0.95f),
        ),
        modifier = modifier,
        annotator = annotator,
        components = markdownComponents(
            codeFence = {
                MarkdownCodeFence(
                    content = it.content,
                    node = it.node,
                    style = it.typography.code,
                ) { code, language, textStyle ->
                    if (!isStreaming && isHtmlArtifact(language, code)) {
                        // The artifact card is chosen only once streaming has ended, so a partly
                        // received block is always drawn as plain code.
                        HtmlArtifactCard(code, textStyle, highlightsBuilder)
                    } else {
                        // Covers streaming output and any fence that `isHtmlArtifact` rejects.
                        CodeBlockWithCopy(code, language, textStyle, highlightsBuilder)
                    }
                }
            },
            codeBlock = {
                MarkdownCodeBlock(
                    content = it.content,
                    node = it.node,
                    style = it.typography.code,
                ) { code, language, textStyle ->
                    if (!isStreaming && isHtmlArtifact(language, code)) {
                        // Indented code blocks follow the same branching as fenced ones.
                        HtmlArtifactCard(code, textStyle, highlightsBuilder)
                    } else {
                        CodeBlockWithCopy(code, language, textStyle, highlightsBuilder)
                    }
                }
            },
            table = {
                MarkdownTable(
                    content = it.content,
                    node = it.node,
                    style = it.typography.text,
                )
            },
        ),
        loading = {
            Text(
                text = text,
                modifier = it,
                color = color,
                fontSize = fontSize,
            )
        },
    )
}

/**
 * Draws syntax-highlighted code using the caller's shared builder, with a button that copies the
 * whole block.
 */
@Composable
fun CodeBlockWithCopy(
    code: String,
    language: String?,
    style: TextStyle,
    highlights: Highlights.Builder,
) {
    val clipboard = LocalClipboardManager.current

    // The `Box` lets the copy button overlay the code's top-right corner instead of taking layout
    // space.
    Box(modifier = Modifier) {
        MarkdownHighlightedCode(
            code = code,
            language = language,
            style = style,
            highlightsBuilder = highlights,
        )

        // No button is shown for empty or whitespace-only blocks, since there is nothing useful to
        // copy.
        if (code.isNotBlank()) {
            // Unlike inline spans, copying a block does not change `copiedCode`, so the block
            // shows no highlight feedback.
            IconButton(
                onClick = { clipboard.setText(AnnotatedString(code)) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 8.dp, end = 4.dp)
                    .size(28.dp),
            ) {
                // The content description gives the icon-only button a spoken label.
                Icon(
                    imageVector = Icons.Outlined.ContentCopy,
                    contentDescription = "Copy code",
                )
            }
        }
    }
}
