/*
 * Shows the advanced settings screen, where the user picks the graphics API. The current choice is
 * read from the injected AppPreferences as Compose state and passed to AdvancedSettingsView along
 * with a setter. When the setter updates the preference, the collected state recomposes the view
 * with the new value. The screen also fills the shared top bar with a title and a back button.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.advanced_settings
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.settings.views.AdvancedSettingsView
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalTopBarState

/**
 * Advanced settings screen.
 *
 * Lets the user select the graphics API.
 */
class AdvancedSettingsScreen : Screen {

    @Composable
    override fun Content() {
        // Comes from Koin, so AppPreferences must be registered in the Koin graph or injection
        // fails at composition.
        val preferencesVM: AppPreferences = koinInject()
        // collectAsState without an initial value works on a StateFlow, so the current selection
        // is available on the first frame.
        val selectedGraphicsApi by preferencesVM.selectedGraphicsApi.collectAsState()
        val windowController = LocalWindowController.current
        // Throws if the screen is not hosted inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // Runs on every recomposition, rewriting the shared top bar properties. The keyed remember
        // keeps the same click lambda until the navigator or window controller changes.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.advanced_settings),
            navigationIcon = {
                IconButton(
                    onClick = remember(navigator, windowController) {
                        {
                            // Pops when a screen lies below this one. Otherwise this screen is the
                            // root, so going back closes the window.
                            if (navigator.canPop) {
                                navigator.pop()
                            } else {
                                // The controller is nullable. If it is null and nothing can be
                                // popped, the click does nothing.
                                windowController?.close()
                            }
                        }
                    },
                    content = { Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = null) }
                )
            },
        )

        // Remembering the method reference keyed on preferencesVM hands the view the same callback
        // instance across recompositions.
        AdvancedSettingsView(
            modifier = Modifier.fillMaxWidth(),
            selectedGraphicsApi = selectedGraphicsApi,
            onSelectedGraphicsApiChanged = remember(preferencesVM) { preferencesVM::setSelectedGraphicsApi }
        )
    }
}

@Composable
private fun BackButtonContent() {
    // Draws the same back arrow as the inline navigation icon, with no content description.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}
