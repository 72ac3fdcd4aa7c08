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
import java.awt.Desktop
import java.io.File

/** An html code block is shown as an artifact card. */
fun isHtmlArtifact(language: String?, code: String): Boolean =
    language.equals("html", ignoreCase = true) && code.isNotBlank()

/** The page's source, and Open, which shows the page in the browser. */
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
    val file = File.createTempFile("iris-page", ".html").apply { writeText(html) }
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(file.toURI())
    } else {
        ProcessBuilder("xdg-open", file.path).start()
    }
}
