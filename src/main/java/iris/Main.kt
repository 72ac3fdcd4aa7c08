package iris

import androidx.compose.material3.*
import androidx.compose.ui.window.*
import iris.protocol.IrisClient
import iris.state.IrisController
import iris.ui.screens.ChatScreen

/** Opens the window on the Iris server at the URL given, by default http://localhost:8765. */
fun main(args: Array<String>) {
    val controller = IrisController(IrisClient(args.firstOrNull() ?: "http://localhost:8765"))
    controller.start()
    application {
        Window(::exitApplication, title = "Iris") {
            MaterialTheme(darkColorScheme()) { Surface { ChatScreen(controller) } }
        }
    }
}
