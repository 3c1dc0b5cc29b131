/*
 * Builds the About screen from composition locals (window, navigator, theme, top bar) and the
 * backend URLs injected by Koin, then hands them to AboutView with fixed version strings. Actions
 * raised by that view push third-party screens onto the current navigator, focus or launch a
 * separate log-viewer window, or open a release-notes dialog. The dialog is driven by a controller
 * created here, and its size depends on the window width class and, on Android, on orientation.
 */
package vet.inpulse.app.registration.screens.about

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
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
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.logs.screens.LogViewScreen
import vet.inpulse.app.registration.screens.ReleaseNotesScreen
import vet.inpulse.app.registration.views.about.AboutView
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * Holds no constructor state, so every value is resolved inside Content on each composition.
 */
class AboutScreen: Screen {
    @Composable
    override fun Content() {
        val windowController = LocalWindowController.current
        val windowManager = LocalWindowManager.current
        // Unlike the other locals, a missing window size class throws here, while the nullable
        // ones below are only used through safe calls.
        val windowSizeClass = LocalWindowSizeClass.currentOrThrow
        val navigator = LocalNavigator.current
        val darkTheme = LocalIsDarkTheme.current

        val topBarState = LocalTopBarState.current
        val softwareVersion = "26.4.4"
        val libsVersion = "26.16.3"
        val config = koinInject<BackendConfig>()
        // AboutView receives these URLs by position only, in this order: incloud, datasync, pdf
        // generator, object storage, analytics.
        val backEndCongfigList = listOf(
            config.incloudApiUrl,
            config.datasyncApiUrl,
            config.pdfGeneratorApiUrl,
            config.objectStorageUrl,
            config.analyticsBaseUrl
        )

        // The same controller is opened by onReleaseNotesClicked and passed to the dialog below,
        // which links the click to the dialog.
        val releaseNotesDialogController = rememberDialogController()

        // Calculate consistent dialog size for both landscape and portrait modes
        val screenOrientation = rememberScreenOrientation()
        // Android in landscape gives 1.0, so the dialog uses the full height. Android in portrait
        // and every other platform give 0.7, so the dialog uses 70% of the height.
        val dialogHeightFraction = when {
            NativePlatform.current == KotlinPlatform.Android &&
                    screenOrientation.value == ScreenOrientation.LANDSCAPE -> {
                1.0f // Full height in landscape on Android
            }
            else -> {
                0.7f // Consistent height in portrait and other platforms
            }
        }

        // Compact width ignores the height fraction and fills the screen. For example, a
        // Medium-width Android window in portrait gets 70% height and a 600dp width.
        val defaultDialogModifier = when (windowSizeClass.widthSizeClass) {
            WindowWidthSizeClass.Compact -> Modifier.fillMaxSize()
            else -> Modifier
                .fillMaxHeight(dialogHeightFraction) // Consistent height across orientations
                .width(600.dp) // Fixed reasonable width
        }

        // If no top bar state is provided, no title or close icon is set.
        topBarState?.properties(
            title = stringResource(Res.string.about),
            navigationIcon = {
                IconButton(
                    onClick = remember(windowController) {
                        {
                            windowController?.close()
                        }
                    },
                    content = {
                        Icon(Icons.Default.Close, contentDescription = "Close")
                    }
                )
            }
        )

        AboutView(
            modifier = Modifier.fillMaxSize(),
            darkMode = darkTheme,
            softwareVersion = softwareVersion,
            libsVersion = libsVersion,
            backendConfigList = backEndCongfigList,
            onThirdPartyLibrariesClicked = {
                navigator?.push(ThirdPartyLibrariesScreen())
            },
            onThirdPartyImagesClicked = {
                navigator?.push(ThirdPartyAssetsScreen())
            },
            onOpenLogViewRequest = {
                // Check if a LogViewScreen window already exists
                val existingLogWindow = windowManager.windows.value.firstOrNull {
                    // Matches by screen type, so an existing log window is reused instead of a
                    // second one being opened. An empty window list yields null and leads to a
                    // launch.
                    it.screen is LogViewScreen
                }

                if (existingLogWindow != null) {
                    // Bring existing window to front
                    windowManager.bringToFront(existingLogWindow.id)
                } else {
                    // Launch new window
                    windowManager.launchWindow(
                        screen = LogViewScreen(),
                        initialSize = DpSize(1000.dp, 700.dp)
                    )
                }
            },
            onReleaseNotesClicked = releaseNotesDialogController::open
        )

        // Turning off the platform default width lets the 600dp width or full-size modifier take
        // effect.
        val dialogProperties = DialogProperties(
            usePlatformDefaultWidth = false
        )

        // The release-notes screen gets this window's controller, which may be null.
        ScreenDialogWithController(
            controller = releaseNotesDialogController,
            screen = ReleaseNotesScreen(
                mainWindowController = windowController
            ),
            modifier = defaultDialogModifier,
            dialogProperties = dialogProperties,

            )
    }
}
