/*
 * Renders an about page from ambient theme, window, navigation and top-bar state, plus backend
 * endpoint URLs taken from dependency injection. Content sets up the shared top bar with a close
 * button, then passes the data and click callbacks to AboutView. License and asset links push
 * screens onto the current navigator, logs open in a separate window, and release notes open in a
 * dialog sized by the window width class.
 */
package vet.inpulse.app.registration.screens.about

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.about

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.BackendConfig
import vet.inpulse.app.localWindowController
import vet.inpulse.app.localWindowSizeClass
import vet.inpulse.app.logs.screens.LogViewScreen
import vet.inpulse.app.registration.screens.ReleaseNotesScreen
import vet.inpulse.app.registration.views.about.AboutView
import vet.inpulse.app.shared.utils.localTopBarState
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.shared.window.localWindowManager
import vet.inpulse.app.theme.localIsDarkTheme
import vet.inpulse.app.util.ScreenDialogWithController

class AboutScreen : Screen {
    @Composable
    override fun Content() {
        val darkMode = localIsDarkTheme.current
        val windowController = localWindowController.current
        val windowManager = localWindowManager.current
        // currentOrThrow requires a window size class to be provided by an enclosing composition,
        // or composition fails here.
        val windowClass = localWindowSizeClass.currentOrThrow
        val navigator = LocalNavigator.current
        val topBarState = localTopBarState.current
        // Both version strings are fixed literals handed to the view as-is.
        val softwareVersion = "25.4.1"
        val libsVersion = "25.7.1"
        val releaseNotes = ReleaseNotesScreen()
        val backendConfig = koinInject<BackendConfig>()
        // Only the five URL values reach the view, in this order.
        val backEndCongfigList = listOf(
            backendConfig.incloudApiUrl,
            backendConfig.datasyncApiUrl,
            backendConfig.pdfGeneratorApiUrl,
            backendConfig.objectStorageUrl,
            backendConfig.analyticsBaseUrl,
        )
        // The same controller is opened by the notes callback and read by
        // ScreenDialogWithController below, which links the click to the dialog.
        val releaseNotesDialog = rememberDialogController()

        // With no top-bar state provided, neither the title nor the close button is set, and a
        // missing window controller makes the close click do nothing.
        topBarState?.properties(
            title = stringResource(Res.string.about),
            navigationIcon = {
                IconButton(onClick = { windowController?.close() }) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = null,
                    )
                }
            },
        )

        // A null navigator turns the license and asset clicks into no-ops, while the logs click
        // goes through the window manager and opens a new window.
        AboutView(
            modifier = Modifier.fillMaxSize(),
            darkMode = darkMode,
            version = softwareVersion,
            libsVersion = libsVersion,
            backendConfig = backEndCongfigList,
            onLiceseClick = {
                navigator?.push(ThirdPartyLibrariesScreen())
            },
            onEntitiesClick = {
                navigator?.push(ThirdPartyAssetsScreen())
            },
            onLogsClick = {
                windowManager.launchWindow(LogViewScreen())
            },
            onNotesClick = releaseNotesDialog::open
        )

        // Compact widths get a full-screen dialog; wider windows get 600 dp wide at 70% height.
        // Turning off usePlatformDefaultWidth keeps the platform's default dialog width from
        // overriding that explicit width.
        ScreenDialogWithController(
            controller = releaseNotesDialog,
            screen = releaseNotes,
            modifier = if (windowClass.widthSizeClass == WindowWidthSizeClass.Compact)
                Modifier.fillMaxSize()
            else Modifier
                .fillMaxHeight(0.7f)
                .width(600.dp),
            properties = DialogProperties(usePlatformDefaultWidth = false)
        )
    }
}
