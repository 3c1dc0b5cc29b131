/*
 * Renders one desktop window for each entry the manager currently holds, and keeps each window
 * tied to its entry by id. Each window's state, title, always-on-top and undecorated flags are
 * collected from its controller, and the controller is given the AWT window. The window shows the
 * controller's screen in a Navigator, with the controller and a per-window size class provided as
 * composition locals. A close request goes through closeHandler first, and the minimum size is
 * rescaled when density changes.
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
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import java.awt.Dimension
import kotlin.math.roundToInt
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.inpulse_one
import kotlinx.coroutines.flow.map
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.LocalWindowSizeClass

@Composable
fun <T> T.WindowManagerContent(manager: WindowManager) {
    // The flow's elements are turned into a List for iteration, and the list starts empty until
    // the first emission.
    val controllers by manager.windows.map { it.toList() }.collectAsState(emptyList())
    controllers.forEach {
        // Keying by id keeps each window's composition with its own controller, so removing an
        // earlier entry does not shift state onto another window.
        key(it.id) { WindowWithScreen(it.controller as DesktopWindowController) }
    }
}

@Composable
private fun WindowWithScreen(controller: DesktopWindowController) {
    val windowState by controller.windowState.collectAsState()

    val title by controller.title.collectAsState()
    val alwaysOnTop by controller.alwaysOnTop.collectAsState()
    val undecorated by controller.undecorated.collectAsState()
    val minimumSize = controller.minimumSize

    val painter = painterResource(Res.drawable.inpulse_one)

    // Remembered per controller so the same lambda is reused across recompositions. If
    // closeHandler returns false, the close is vetoed and onCloseRequest is never called.
    val onCloseRequest = remember(controller) {
        {
            if (controller.closeHandler()) controller.onCloseRequest()
        }
    }

    Window(
        onCloseRequest = onCloseRequest,
        state = windowState,
        title = title,
        icon = painter,
        undecorated = undecorated,
        alwaysOnTop = alwaysOnTop
    ) {
        val density = LocalDensity.current
        // Reassigned on every composition so the controller always holds the current AWT frame.
        controller.window = window
        // Captured on first composition only, so later scales compare against the starting
        // density. For example, a start at 1.0 and a move to 2.0 turns a 400x300 dp minimum into
        // 800x600.
        val originalDensity = remember { density }
        LaunchedEffect(windowState, density) {
            windowDensitySync(originalDensity, density, minimumSize, this@Window)
        }

        // Computed from this window's own size, so each window gets its own class.
        val windowSizeClass = calculateWindowSizeClass()
        CompositionLocalProvider(
            LocalWindowController provides controller,
            LocalWindowSizeClass provides windowSizeClass
        ) {
            Surface(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surface)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
            ) {
                Navigator(controller.screen)
            }
        }
    }
}

/**
 * Applies the window's minimum size (in dp) to the AWT window. AWT sizes follow the density the
 * window started with, so a later density change (another screen) scales the minimum with it.
 */
private fun windowDensitySync(
    originalDensity: Density,
    density: Density,
    minimumSize: DpSize,
    windowScope: FrameWindowScope,
) {
    // An unspecified minimum leaves the AWT minimum as it was.
    if (!minimumSize.isSpecified) return
    val scale = density.density / originalDensity.density
    windowScope.window.minimumSize = Dimension(
        (minimumSize.width.value * scale).roundToInt(),
        (minimumSize.height.value * scale).roundToInt(),
    )
}
