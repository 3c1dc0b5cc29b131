/*
 * Shows a live chart preview for one anesthetic record in its own window. On first composition it
 * gets a screen-scoped view model and starts live chart generation for `recordId`. It then
 * collects the preview state and passes it to the chart view on each change. The top bar's close
 * action stops the live preview, then closes the window.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chart_preview
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.monitor.views.AnestheticReportChartPreviewView
import vet.inpulse.app.localWindowController
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.localTopBarState
import vet.inpulse.app.shared.viewModels.AnestheticReportChartViewModel
import vet.inpulse.app.shared.viewModels.AnestheticReportChartViewModelImpl

class AnestheticReportChartPreviewScreen(
    val recordId: Uuid,
) : Screen {

    @Composable
    override fun Content() {
        // `rememberScreenModel` keeps one view model for this screen across recompositions, so the
        // factory lambda runs only when no model is stored yet.
        val viewModel = rememberScreenModel<AnestheticReportChartViewModel> {
            AnestheticReportChartViewModelImpl()
        }
        // `currentOrThrow` fails at composition if no window controller has been provided above
        // this screen.
        val windowController = localWindowController.currentOrThrow
        // Each new value from the state flow triggers recomposition of the parts that read
        // `chartPreviewState`.
        val chartPreviewState by viewModel.chartPreviewState.collectAsState()

        // Keyed on the view model, so generation starts once per view model instance rather than
        // on every recomposition.
        LaunchedEffect(viewModel) { viewModel.generateLiveChartPreview(recordId = recordId) }

        ScreenScaffold(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The top bar is configured from inside the scaffold content through a composition
            // local, so the title and close action belong to this screen.
            localTopBarState.currentOrThrow.properties(
                title = stringResource(Res.string.chart_preview),
                actions = {
                    // Closing the preview stops the live chart before the window goes away
                    val onClick = remember(viewModel, windowController) {
                        {
                            viewModel.stopLiveChartPreview()
                            windowController.close()
                        }
                    }
                    IconButton(onClick = onClick) { Icon(Icons.Default.Close, contentDescription = null) }
                },
            )
            AnestheticReportChartPreviewView(
                modifier = Modifier.fillMaxSize(),
                chartPreviewState = chartPreviewState,
            )
        }
    }

}
