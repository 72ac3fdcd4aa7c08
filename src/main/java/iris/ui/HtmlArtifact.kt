/*
 * Shows an HTML code block as a card: a header with an Open button sits above the highlighted
 * source. Open writes the page to a temporary file and hands it to xdg-open. isHtmlArtifact is the
 * test for such a block.
 */
package iris.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.*
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import dev.snipme.highlights.Highlights
import iris.ui.theme.IrisColors
import java.io.File

/**
 * A null language never matches, because the nullable equals gives false against "html". Code that
 * is only whitespace is also refused.
 */
fun isHtmlArtifact(language: String?, code: String): Boolean =
    language.equals("html", ignoreCase = true) && code.isNotBlank()

@Composable
fun HtmlArtifactCard(code: String, textStyle: TextStyle, highlightsBuilder: Highlights.Builder) {
    Column(Modifier.border(1.dp, IrisColors.divider, RoundedCornerShape(8.dp)).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("HTML page", color = IrisColors.statusGreen, modifier = Modifier.weight(1f))
            TextButton(onClick = { openInBrowser(code) }) { Text("Open") }
        }
        CodeBlockWithCopy(code, "html", textStyle, highlightsBuilder)
    }
}

/** Writes the page to a file and opens it in the browser. */
fun openInBrowser(html: String) {
    // Each call creates a new file with a unique name in the default temporary directory.
    val file = File.createTempFile("iris-page", ".html").apply { writeText(html) }
    // The process is started and not waited for, so its exit status is never read.
    ProcessBuilder("xdg-open", file.path).start()
}
