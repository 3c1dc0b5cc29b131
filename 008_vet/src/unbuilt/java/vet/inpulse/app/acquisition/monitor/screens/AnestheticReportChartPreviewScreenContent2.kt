/*
 * Supplies the body of a chart preview screen as a composable that takes padding. Each composition
 * first sets the shared top bar's localized title and its actions, which are built from the view
 * model and window controller. It then draws the preview view across the available space using the
 * current chart state.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chart_preview

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.acquisition.monitor.views.AnestheticReportChartPreviewView
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.TopBarState
import vet.inpulse.app.shared.viewModels.AnestheticReportChartViewModel
import vet.inpulse.app.shared.viewModels.ChartPreviewState
import vet.inpulse.app.shared.window.WindowController

/**
 * Because the class implements the composable function type, an instance can go wherever a
 * composable lambda taking padding is expected.
 */
class AnestheticReportChartPreviewScreenContent2(
    private val viewModel: AnestheticReportChartViewModel,
    private val windowController: WindowController,
    private val chartPreviewState: State<ChartPreviewState>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(it: PaddingValues) {
        // currentOrThrow throws when no ancestor provides a top-bar state, so this content must
        // sit under such a provider.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.chart_preview),
            actions = AnestheticReportChartPreviewScreenContent21(viewModel, windowController)
        )
        // Reading chartPreviewState.value during composition subscribes to it, so each new state
        // recomposes and redraws the preview.
        AnestheticReportChartPreviewView(
            modifier = Modifier.fillMaxSize(),
            state = chartPreviewState.value
        )
    }
}
