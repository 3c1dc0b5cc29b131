/*
 * Displays a live-updating anesthetic report chart for one record, identified by recordId. A
 * screen model produces the chart state, and a launched effect starts live generation for the
 * record. The state flow is collected and handed to the chart view for drawing. The top bar's
 * close action stops the live preview first, then closes the window.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chart_preview
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.acquisition.monitor.views.AnestheticReportChartPreviewView
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.displayLabel
import vet.inpulse.app.shared.viewModels.AnestheticReportChartViewModel
import vet.inpulse.app.shared.viewModels.AnestheticReportChartViewModelImpl
import kotlin.uuid.Uuid

class AnestheticReportChartPreviewScreen(
    val recordId: Uuid
) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps this same view model across recompositions for as long as the
        // screen stays on the navigator, so live generation is not restarted.
        val viewModel = rememberScreenModel<AnestheticReportChartViewModel> { AnestheticReportChartViewModelImpl() }
        // currentOrThrow throws if no window controller is provided above this screen.
        val windowController = LocalWindowController.currentOrThrow
        // Each new emission of the preview state recomposes the screen with the updated chart.
        val chartPreviewState by viewModel.chartPreviewState.collectAsState()
        val temperatureUnit = koinInject<AppPreferences>().selectedTemperatureUnit
            .collectAsState()
            .value
            .displayLabel()

        // Keyed on the view model, so the preview starts once per view model rather than on every
        // recomposition.
        LaunchedEffect(viewModel) {
            viewModel.generateLiveChartPreview(recordId)
        }

        ScreenScaffold(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The close action calls stopLiveChartPreview before closing the window, so live
            // generation is halted first.
            LocalTopBarState.currentOrThrow.properties(
                title = stringResource(Res.string.chart_preview),
                actions = {
                    IconButton(
                        onClick = {
                            viewModel.stopLiveChartPreview()
                            windowController.close()
                        },
                        content = { Icon(Icons.Rounded.Close, contentDescription = null) },
                    )
                },
            )
            AnestheticReportChartPreviewView(
                modifier = Modifier
                    .fillMaxSize(),
                chartPreviewState = chartPreviewState,
            )
        }
    }
}
