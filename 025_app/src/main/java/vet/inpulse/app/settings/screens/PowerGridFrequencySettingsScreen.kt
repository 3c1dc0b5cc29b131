/*
 * Shows the power grid frequency setting and keeps it in sync with the injected AppPreferences.
 * The current value is read from AppPreferences as Compose state and passed to
 * PowerGridFrequencySettingsView. The view's change callback goes straight to
 * setSelectedPowerGridFrequency, so a new choice comes back to the view through the collected
 * state. The screen also fills the shared top bar with a title and a back button.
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
import zalnenex.app.generated.resources.power_grid_frequency_settings
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.settings.views.PowerGridFrequencySettingsView
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalTopBarState

class PowerGridFrequencySettingsScreen : Screen {
    @Composable
    override fun Content() {
        val preferencesVM = koinInject<AppPreferences>()
        // collectAsState recomposes this screen each time the preference changes, so the view
        // shows the stored value rather than a local copy.
        val selectedElectricalNetworkFrequency by preferencesVM.selectedPowerGridFrequency.collectAsState()
        val windowController = LocalWindowController.current
        val navigator = LocalNavigator.currentOrThrow

        // currentOrThrow fails when no top bar state is provided above this screen, so the screen
        // must be hosted where LocalTopBarState is set.
        with(LocalTopBarState.currentOrThrow) {
            properties(
                title = stringResource(Res.string.power_grid_frequency_settings),
                navigationIcon = {
                    IconButton(
                        onClick = remember(navigator, windowController) {
                            {
                                // Go back when possible, otherwise close the window hosting this screen
                                if (navigator.canPop) {
                                    navigator.pop()
                                } else {
                                    // windowController may be null, and then the safe call makes
                                    // the button do nothing when there is also nothing to pop.
                                    windowController?.close()
                                }
                            }
                        },
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                        )
                    }
                },
            )
        }

        PowerGridFrequencySettingsView(
            modifier = Modifier.fillMaxWidth(),
            selectedPowerGridFrequency = selectedElectricalNetworkFrequency,
            onSelectedPowerGridFrequencyChanged = remember(preferencesVM) {
                preferencesVM::setSelectedPowerGridFrequency
            },
        )
    }
}
