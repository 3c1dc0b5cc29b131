/*
 * Shows the power grid frequency setting. It reads the current value from the injected
 * AppPreferences as Compose state, sets the shared top bar's title and back icon, and passes the
 * value and a change callback to PowerGridFrequencySettingsView.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.power_grid_frequency_settings
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.localWindowController
import vet.inpulse.app.settings.views.PowerGridFrequencySettingsView
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalTopBarState

class PowerGridFrequencySettingsScreen : Screen {

    @Composable
    override fun Content() {
        val preferencesVM = koinInject<AppPreferences>()

        // The selected frequency is read from a StateFlow, so each new value recomposes this
        // screen.
        val frequency = preferencesVM.selectedPowerGridFrequency
            .collectAsState().value

        val windowController = localWindowController.current
        // Both lookups throw if no Navigator or top bar state is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.power_grid_frequency_settings),
            navigationAction = { windowController.NavigationIcon(navigator) }
        )

        PowerGridFrequencySettingsView(
            modifier = Modifier.fillMaxWidth(),
            selectedFrequency = frequency,
            onFrequencySelected = remember(preferencesVM) { { preferencesVM.onChangeFrequency(it) } },
        )
    }
}
