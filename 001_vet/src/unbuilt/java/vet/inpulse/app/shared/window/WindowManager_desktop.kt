/*
 * Shows one desktop window for each controller the manager holds, with each window driven by that
 * controller's observable state. WindowManagerContent turns the manager's window flow into a list
 * and draws a window for each entry. WindowWithScreen reads the title, window state, always-on-top
 * and decoration flows, passes the AWT window back to the controller, scales the minimum size as
 * density changes, and provides the controller and size class to the screen content. Every entry
 * is cast to DesktopWindowController.
 */
package vet.inpulse.app.shared.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.Window
import kotlinx.coroutines.flow.map
import org.jetbrains.compose.resources.painterResource
import java.awt.Dimension
import kotlin.math.roundToInt

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.inpulse_one

import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.LocalWindowSizeClass

@Composable
actual fun <T> T.WindowManagerContent(manager: WindowManager) {
    // Nothing is drawn until the flow first emits, because the initial value is an empty list.
    val openWindows by manager.windows.map { it.toList() }.collectAsState(initial = emptyList())

    for (controller in openWindows) {
        // Keying by controller id keeps each window's composition state attached to its controller
        // when windows are added or removed.
        key(controller.id) {
            WindowWithScreen(
                controller = controller as DesktopWindowController,
            )
        }
    }
}

@Composable
private fun WindowWithScreen(controller: DesktopWindowController) {
    val windowState by controller.windowState.collectAsState()
    val title by controller.title.collectAsState()
    val alwaysOnTop by controller.alwaysOnTop.collectAsState()
    val undecorated by controller.undecorated.collectAsState()
    val minimumSize = controller.minimumSize

    Window(
        onCloseRequest = remember(controller) { {
            // The window only closes when closeHandler returns true; on false, the close request
            // is ignored.
            if (controller.closeHandler.invoke()) {
                controller.onCloseRequest()
            }
        } },
        state = windowState,
        title = title,
        icon = painterResource(Res.drawable.inpulse_one),
        undecorated = undecorated,
        alwaysOnTop = alwaysOnTop,
    ) {
        val density = LocalDensity.current
        // This runs again on every recomposition of the window content.
        controller.setWindow(window)
        // The density from the first composition is the baseline for scaling.
        val originalDensity = remember { density }
        // The effect reruns whenever the window state or density changes.
        LaunchedEffect(windowState, density) {
            // Keep the minimum size in step with density changes since the window was opened
            val scale = density.density / originalDensity.density
            window.minimumSize = Dimension(
                (minimumSize.width.value * scale).roundToInt(),
                (minimumSize.height.value * scale).roundToInt(),
            )
        }
        val windowSizeClass = calculateWindowSizeClass()
        CompositionLocalProvider(
            LocalWindowController provides controller,
            LocalWindowSizeClass provides windowSizeClass,
        ) {
            Surface(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surface)
                    .windowInsetsPadding(WindowInsets.safeDrawing),
                content = controller.screen::Content,
            )
        }
    }
}
