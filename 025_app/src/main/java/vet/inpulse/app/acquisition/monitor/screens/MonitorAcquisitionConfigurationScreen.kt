/*
 * Shows the monitor acquisition settings as a single configuration view whose five selected values
 * come from a screen model as Compose state, with the view's change callbacks going back to that
 * model's setters. Navigation callbacks open NIBP, alert, audio, power grid frequency and chart
 * priority screens through a navigator helper that keeps at most one of them above the root. The
 * top bar gets a title and a close action on every composition.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.monitor_acquisition_configuration
import org.jetbrains.compose.resources.stringResource
import org.koin.core.component.KoinComponent
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionConfigurationViewModel
import vet.inpulse.app.acquisition.monitor.views.components.MonitorConfigurationView
import vet.inpulse.app.settings.screens.AlertSettingsScreen
import vet.inpulse.app.settings.screens.AudioSettingsScreen
import vet.inpulse.app.settings.screens.ChartPrioritySettingsScreen
import vet.inpulse.app.settings.screens.PowerGridFrequencySettingsScreen
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.core.models.model.KnownSpecies

/**
 * The record is only forwarded to the NIBP configuration screen, and the species only to the alert
 * settings screen.
 */
class MonitorAcquisitionConfigurationScreen(
    val record: RecordRef,
    private val species: KnownSpecies,
) : Screen, KoinComponent {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions, so selections
        // survive redraws instead of being rebuilt each time.
        val viewModel =
            rememberScreenModel { MonitorAcquisitionConfigurationViewModel() }
        val navigator = LocalNavigator.currentOrThrow
        val windowController = LocalWindowController.current
        // Each collectAsState turns a model flow into state, so a setter call on the model
        // recomposes Content with the new value passed to the view.
        val selectedBeepSource by viewModel.selectedBeepSource.collectAsState()
        val selectedSummaryEcgPpgSpeed by viewModel.selectedSummaryEcgPpgSpeed.collectAsState()
        val selectedSummaryEcgGain by viewModel.selectedSummaryEcgGain.collectAsState()
        val selectedSummaryCapnoSpeed by viewModel.selectedSummaryCapnoSpeed.collectAsState()
        val selectedTemperatureUnit by viewModel.selectedTemperatureUnit.collectAsState()

        // This runs on each recomposition and resets the top bar to this screen's title and
        // actions; when no window controller is provided the close button does nothing.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(resource = Res.string.monitor_acquisition_configuration),
            actions = {
                IconButton(
                    onClick = { windowController?.close() },
                ) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        )

        // The view owns no selections: it renders the values passed here and reports each change
        // through the matching model setter reference.
        MonitorConfigurationView(
            modifier = Modifier.fillMaxWidth(),
            beepSource = selectedBeepSource,
            summaryEcgPpgSpeed = selectedSummaryEcgPpgSpeed,
            summaryEcgGain = selectedSummaryEcgGain,
            summaryCapnoSpeed = selectedSummaryCapnoSpeed,
            temperatureUnit = selectedTemperatureUnit,
            onOpenNibpModeRequest = { navigator.navigateTo(NibpConfigurationScreen(record)) },
            onOpenAlertConfigurationRequest = { navigator.navigateTo(AlertSettingsScreen(species)) },
            onOpenAudioSettingsRequest = { navigator.navigateTo(AudioSettingsScreen()) },
            onOpenPowerGridFrequencySettingsRequest = { navigator.navigateTo(PowerGridFrequencySettingsScreen()) },
            onOpenChartPrioritySettingsRequest = { navigator.navigateTo(ChartPrioritySettingsScreen()) },
            onSelectedBeepSourceChanged = viewModel::setSelectedBeepSource,
            onSelectedSummaryEcgPpgSpeedChanged = viewModel::setSelectedSummaryEcgPpgSpeed,
            onSelectedSummaryEcgGainChanged = viewModel::setSelectedSummaryEcgGain,
            onSelectedSummaryCapnoSpeedChanged = viewModel::setSelectedSummaryCapnoSpeed,
            onSelectedTemperatureUnitChanged = viewModel::setSelectedTemperatureUnit,
        )
    }

    // Does nothing if the screen is already on top; otherwise replaces any open sub-screen above the root.
    private fun Navigator.navigateTo(screen: Screen) {
        // Comparing keys rather than instances means a newly built screen with the same key as the
        // top one is not pushed a second time.
        if (lastItemOrNull?.key != screen.key) {
            // Example: with the stack [root, alerts], opening audio gives size 2, so alerts is
            // popped and audio pushed, leaving [root, audio]; with only [root], size is 1 and the
            // push alone gives [root, audio].
            if (size > 1) {
                pop()
            }
            push(screen)
        }
    }
}
