/*
 * Shows alert settings for a species as a Voyager screen. It creates a screen model seeded with
 * the optional starting species and turns its selected-species and alert-state flows into Compose
 * state. It sets the shared top bar's title and back button, then passes that state and the
 * model's update methods to AlertsConfigurationView.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.alarms_settings
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.settings.viewModels.AlertsSettingsViewModel
import vet.inpulse.app.settings.views.AlertsConfigurationView
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.core.models.model.KnownSpecies

class AlertSettingsScreen(
    private val initialSpecies: KnownSpecies?
) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen, so initialSpecies is read only when
        // the model is first created, not on recomposition.
        val viewModel = rememberScreenModel { AlertsSettingsViewModel(initialSpecies) }

        // Each new value from these flows recomposes Content with the latest selection and alert
        // state.
        val selectedSpecies by viewModel.selectedSpecies.collectAsState()
        val alertState by viewModel.alertState.collectAsState()
        // currentOrThrow throws if no navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.alarms_settings),
            navigationIcon = {
                IconButton(onClick = navigator::pop) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
        )
        // View edits go straight to the model, which publishes new state through the flows
        // collected above.
        AlertsConfigurationView(
            enabledSpeciesMap = viewModel.enabledSpecies,
            selectedSpecies = selectedSpecies,
            alertState = alertState,
            onAlertStateChanged = viewModel::updateAlertState,
            onSelectedSpeciesChanged = viewModel::selectSpecies,
        )
    }
}
