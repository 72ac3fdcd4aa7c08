/*
 * UI tests that run ChatScreen, or MarkdownText alone, against a StubServer loaded from
 * stubs/sample.json. A fake clipboard records what the code copies. start() builds a controller
 * inside the composition and waits for its first load or error. The helpers find nodes by text or
 * content description and poll with a 5 s limit. Tests assert through the controller's state and
 * the semantics tree.
 */
package iris

import androidx.compose.runtime.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import iris.data.MessageItem
import iris.protocol.IrisClient
import iris.server.StubServer
import iris.state.IrisController
import iris.ui.MarkdownText
import iris.ui.screens.*
import org.junit.*
import org.junit.Assert.*
import java.io.File

class IrisTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Started with argument 0. The port is read back from server.address in start, and the server
     * is stopped after each test.
     */
    private val server = StubServer.load(File("stubs/sample.json")).start(0)
    /**
     * Keeps only the last text set, so tests compare copied against what a click should have
     * copied.
     */
    private val clip = object : ClipboardManager {
        var copied: AnnotatedString? = null
        override fun getText() = copied
        override fun setText(annotatedString: AnnotatedString) { copied = annotatedString }
    }

    @After fun stop() = server.stop(0)

    /**
     * Provides the fake clipboard through LocalClipboardManager, so copy actions inside content
     * write to it.
     */
    private fun show(content: @Composable () -> Unit) =
        rule.setContent { CompositionLocalProvider(LocalClipboardManager provides clip, content = content) }

    private fun start(url: String = "http://localhost:${server.address.port}"): IrisController {
        lateinit var c: IrisController
        show {
            val scope = rememberCoroutineScope()
            // rememberCoroutineScope ties the controller's jobs to the composition. remember makes
            // start() run once rather than on every recomposition.
            c = remember { IrisController(IrisClient(url), scope).apply { start() } }
            ChatScreen(c)
        }
        // An unreachable URL ends the wait through error instead of timing out.
        until { c.items.isNotEmpty() || c.error != null }
        return c
    }

    private fun wait(text: String) = until { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, true))
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun tap(text: String) = rule.onAllNodesWithText(text).onLast().performClick() // a popup's or dialog's
    @Composable private fun md(text: String, streaming: Boolean = false) = MarkdownText(text, Color.White, 14.sp, isStreaming = streaming)
    private fun press(description: String) = rule.onNodeWithContentDescription(description).performClick()
    private fun menus() = rule.onAllNodesWithContentDescription("Message menu")
    private fun until(condition: () -> Boolean) = rule.waitUntil(5_000, condition)
    private fun gone(text: String) = rule.onNodeWithText(text, true).assertDoesNotExist()
    /**
     * A long click on the question enters selection mode with that message selected.
     */
    private fun select() = scrollTo(question).also { rule.onNodeWithText(question).performTouchInput { longClick() } }
    private val question = "How do I deploy the site?"

    private fun menu(item: String) {
        // Brings the top of the feed into view before opening the first message menu there.
        scrollTo("Channel created")
        menus().onFirst().performClick()
        tap(item)
    }

    @Test fun startListsChannelsAndSwitches() {
        start()
        click("Notes")
        wait("Remember to deploy")
    }

    @Test fun unreachableServerIsSaid() {
        start("http://localhost:1")
        wait("Cannot reach")
    }

    @Test fun feedShowsEveryKindOfRow() {
        start()
        // scrollTo fails if a text is absent, so this asserts that each row kind is present.
        for (text in listOf("Monday, 14 December", "Channel created", question, "make deploy", "Deploy to which target?")) scrollTo(text)
    }

    @Test fun markdownRendersHeadingsAndTables() {
        show { md("# Title\n\n| a | b |\n|---|---|\n| 1 | 2 |") }
        wait("Title")
        // The heading's markup is consumed, so only its text is shown.
        gone("# Title")
    }

    @Test fun codeBlockCopiesItsCodeAndBlankHasNoButton() {
        // The second block is blank. press needs exactly one "Copy code" node, so it also checks
        // that the blank block has no button.
        show { md("```kotlin\nval x = 1\n```\n\n```\n \n```") }
        wait("val x = 1")
        press("Copy code")
        assertEquals("val x = 1", clip.copied?.text)
    }

    @Test fun inlineCodeClickCopiesIt() {
        show { md("`abc`") }
        wait("abc")
        click("abc")
        assertEquals("abc", clip.copied?.text)
    }

    @Test fun htmlBlockIsACardOnlyOnceSettled() {
        var streaming by mutableStateOf(true)
        // streaming is state read inside show, so changing it recomposes MarkdownText with the new
        // flag.
        show { md("```html\n<p>hi</p>\n```", streaming) }
        wait("<p>hi</p>")
        gone("Open")
        streaming = false
        wait("Open")
    }

    @Test fun clickOpensTheReader() {
        start()
        scrollTo(question)
        click(question)
        wait("Close")
    }

    @Test fun selectionTogglesAndEndsWhenEmpty() {
        start()
        select()
        wait("1 selected")
        // In selection mode a click toggles the only selected message off, which ends the mode.
        click(question)
        gone("1 selected")
    }

    @Test fun copyPutsTextOnClipboard() {
        start()
        menu("Copy")
        assertEquals(question, clip.copied?.text)
        wait("Copied")
    }

    @Test fun deleteAsksThenDeletesOrDropsTheSelection() {
        val c = start()
        select()
        menu("Delete")
        // Cancel from the menu's dialog drops the selection. The second round then deletes through
        // the dialog's button, which tap finds as the last "Delete".
        tap("Cancel")
        gone("1 selected")
        menu("Delete")
        tap("Delete")
        until { c.items.none { it is MessageItem && it.id == "g2" } }
    }

    @Test fun pickerSendsTheChoice() {
        start()
        scrollTo("staging")
        click("staging")
        // The pick reloads the channel. Once picked comes back set, the other option turns
        // disabled.
        until { rule.onAllNodes(hasText("production") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun searchListsHitsOfAllChannelsAndJumps() {
        val c = start()
        press("Search")
        rule.onNode(hasSetTextAction()).performTextInput("deploy")
        wait("Remember to deploy on Friday.")
        // "Notes" is both the channel chip and the channel name on a hit.
        assertTrue(rule.onAllNodesWithText("Notes").fetchSemanticsNodes().size > 1) // its chip and hits
        click("Remember to deploy on Friday.")
        until { c.openChannel == "notes" }
        // A blank search clears hits at once without a request, so no wait is needed.
        c.search(" ")
        assertTrue(c.hits.isEmpty())
    }

    @Test fun bottomButtonReturnsToTheEnd() {
        start()
        scrollTo("Channel created")
        press("Scroll to bottom")
        until { rule.onAllNodesWithContentDescription("Scroll to bottom").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun settingsMenuSetsToolDetailReasoningAndFooter() {
        start()
        scrollTo("model: iris-large")
        rule.onNodeWithText("Reasoning ▸").assertExists()
        press("Settings")
        // All three clicks happen in one opening, since the menu's choices leave it open.
        for (choice in listOf("Tools: nothing", "Collapse reasoning", "Footer: model")) click(choice)
        gone("Tool: shell")
        wait("Reasoning ▾")
        wait("tokens: 412")
        gone("model: iris-large")
    }

    @Test fun streamingMessageGainsItsMenuWhenSettled() {
        start()
        click("Notes")
        wait("Checking the logs")
        // A message still streaming or pending has no menu yet. The 10 s wait covers the
        // controller's one-second polling until it settles.
        assertTrue(menus().fetchSemanticsNodes().size < 3)
        rule.waitUntil(10_000) { menus().fetchSemanticsNodes().size == 3 }
    }
}
