/*
 * Displays monitor acquisition settings: four selections are collected from a screen model as
 * Compose state and passed into MonitorConfigurationView, whose selection callbacks go straight
 * back to the model's select functions. The top bar gets a title and a close button that acts on
 * the window controller. Links to NIBP, alert, power grid frequency and chart priority settings
 * all go through one local navigation helper, which swaps the current top screen rather than
 * stacking further screens.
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
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.monitor_acquisition_configuration
import org.jetbrains.compose.resources.stringResource
import org.koin.core.component.KoinComponent
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionConfigurationViewModel
import vet.inpulse.app.acquisition.monitor.views.components.MonitorConfigurationView
import vet.inpulse.app.settings.screens.AlertSettingsScreen
import vet.inpulse.app.settings.screens.ChartPrioritySettingsScreen
import vet.inpulse.app.settings.screens.PowerGridFrequencySettingsScreen
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.core.models.model.KnownSpecies

/**
 * The record is only forwarded to the NIBP screen, and the species only to the alert settings
 * screen.
 */
class MonitorAcquisitionConfigurationScreen(
    val record: RecordRef,
    private val species: KnownSpecies,
) : Screen, KoinComponent {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions, so the
        // selections are not reset on each redraw.
        val model = rememberScreenModel { MonitorAcquisitionConfigurationViewModel() }
        val navigator = LocalNavigator.currentOrThrow
        val windowController = LocalWindowController.current
        // Each collectAsState delegate recomposes this content whenever the matching model flow
        // emits a new value.
        val selectedSource by model.selectedBeepSource.collectAsState()
        val selectedEcgPpgSpeed by model.selectedSummaryEcgPpgSpeed.collectAsState()
        val selectedEcgGain by model.selectedSummaryEcgGain.collectAsState()
        val selectedCapnoSpeed by model.selectedSummaryCapnoSpeed.collectAsState()

        // The top bar state comes from a composition local, and currentOrThrow fails if no
        // provider is present; the properties are reapplied on every composition.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.monitor_acquisition_configuration),
            actions = {
                IconButton(onClick = { windowController?.close() }) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            },
        )
        // Does nothing if the screen is already on top; otherwise replaces the top screen unless it is the root
        fun navigateTo(screen: Screen) {
            if (navigator.lastItemOrNull?.key == screen.key) return
            // With stack [root, Alert], opening power grid pops Alert and pushes it, giving [root,
            // PowerGrid]; with only [root], nothing is popped, giving [root, PowerGrid].
            if (navigator.size > 1) {
                navigator.pop()
            }
            navigator.push(screen)
        }
        MonitorConfigurationView(
            modifier = Modifier.fillMaxWidth(),
            selectedBeepSource = selectedSource,
            selectedEcgPpgSpeed = selectedEcgPpgSpeed,
            selectedEcgGain = selectedEcgGain,
            selectedCapnoSpeed = selectedCapnoSpeed,
            onOpenNibpConfiguration = {
                navigateTo(NibpConfigurationScreen(record))
            },
            onOpenAlertSettings = {
                navigateTo(AlertSettingsScreen(species = species))
            },
            onOpenPowerGridFrequencySettings = {
                navigateTo(PowerGridFrequencySettingsScreen())
            },
            onOpenChartPrioritySettings = {
                navigateTo(ChartPrioritySettingsScreen())
            },
            onSelectBeepSource = model::selectBeepSource,
            onSelectEcgPpgSpeed = model::selectSummaryEcgPpgSpeed,
            onSelectEcgGain = model::selectSummaryEcgGain,
            onSelectCapnoSpeed = model::selectSummaryCapnoSpeed,
        )
    }
}
