/*
 * Shows the app's About page as a Voyager screen: it collects theme, window, navigation and
 * top-bar state from composition locals, the backend URLs from Koin, and hands them to AboutView
 * along with callbacks. The callbacks push library or asset screens onto the navigator, open a
 * separate log window, or show a release-notes dialog. A remembered dialog controller links the
 * release-notes callback to the ScreenDialogWithController rendered after the view, which sizes
 * the dialog from the window width class and the screen orientation.
 */
package vet.inpulse.app.registration.screens.about

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.logs.screens.LogViewScreen
import vet.inpulse.app.registration.screens.ReleaseNotesScreen
import vet.inpulse.app.registration.views.about.AboutView
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import androidx.compose.ui.unit.DpSize

public class AboutScreen : Screen {
    @Composable
    override fun Content() {
        /**
         * Values
         */
        val darkMode = LocalIsDarkTheme.current

        val windowController = LocalWindowController.current
        val windowManager = LocalWindowManager.current

        // currentOrThrow throws when no window size class is provided, so this screen needs one in
        // composition.
        val windowClass = LocalWindowSizeClass.currentOrThrow

        val navigator = LocalNavigator.current

        val topBarState = LocalTopBarState.current

        // Both version strings are fixed here and passed to AboutView unchanged.
        val softwareVersion = "26.1.0"
        val libsVersion = "26.6.0"

        val backendConfig = koinInject<BackendConfig>()

        // The five URLs reach AboutView in this order.
        val backEndCongfigList = listOf(
            backendConfig.incloudApiUrl,
            backendConfig.datasyncApiUrl,
            backendConfig.pdfGeneratorApiUrl,
            backendConfig.objectStorageUrl,
            backendConfig.analyticsBaseUrl
        )

        // The controller is remembered so dialog visibility survives recomposition; the
        // release-notes callback and ScreenDialogWithController share it.
        val releaseNotesDialogController = rememberDialogController()

        /**
         * Properties
         */
        topBarState?.properties(
            title = stringResource(Res.string.about),
            navigationButton = {
                IconButton(
                    onClick = {
                        windowController?.close()
                    }
                ) {
                }
            }
        )

        val screenOrientation = rememberScreenOrientation()

        // Dialogs fill the whole height on Android in landscape
        val isFullScreen =
            NativePlatform.current == KotlinPlatform.Android && screenOrientation.value == ScreenOrientation.LANDSCAPE

        // On Android in landscape the fraction is 1f, so the dialog fills the height; everywhere
        // else it is 0.7f.
        val dialogHeightFraction = if (isFullScreen) {
            1f
        } else {
            0.7f
        }

        // A compact width fills the whole screen and ignores the fraction; any other width class
        // gets a 600 dp wide dialog, for example at 70% height when not in Android landscape.
        val defaultDialogModifier = when (windowClass.widthSizeClass) {
            WindowWidthSizeClass.Compact -> Modifier.fillMaxSize()
            else -> Modifier.fillMaxHeight(dialogHeightFraction).width(600.dp)

        }

        AboutView(
            modifier = Modifier.fillMaxSize(),
            darkMode = darkMode,
            softwareVersion = softwareVersion,
            libsVersion = libsVersion,
            backendConfigList = backEndCongfigList,
            openLibrariesList = remember(navigator) {
                { navigator?.push(item = ThirdPartyLibrariesScreen()) }
            },
            assetsAttribution = remember(navigator) {
                { navigator?.push(item = ThirdPartyAssetsScreen()) }
            },
            viewLogs = remember(windowManager) {
                {
                    // The log viewer opens in its own window at a fixed 1000 by 700 dp.
                    val width = 1000.dp
                    val height = 700.dp

                    val logWindowSize = DpSize(width, height)

                    windowManager.launchWindow(
                        screen = LogViewScreen(),
                        size = logWindowSize
                    )
                }
            },
            showReleaseNotes = remember(releaseNotesDialogController) {
                {
                    releaseNotesDialogController.showDialog()
                }
            }
        )

        // The dialog is composed next to the view and appears only when the controller shows it;
        // turning off usePlatformDefaultWidth lets the modifier's width apply.
        ScreenDialogWithController(
            controller = releaseNotesDialogController,
            screen = ReleaseNotesScreen(
                windowController = windowController
            ),
            modifier = defaultDialogModifier,
            dialogProperties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        )
    }
}
