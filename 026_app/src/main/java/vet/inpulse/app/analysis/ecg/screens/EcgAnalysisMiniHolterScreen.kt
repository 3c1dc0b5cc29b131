/*
 * Shows the mini-Holter ECG analysis for one analysis id by connecting a view model and the app
 * preferences to MiniHolterAnalysisView. Each view model flow and the chart config are collected
 * as Compose state, so any change recomposes the view. User actions come back from the view as
 * lambdas that call the view model. Scrolling is a round trip: the view model publishes a target
 * index, the view scrolls to it, then reports back so the request is cleared. Attaching a
 * screenshot to the report is refused when the selection starts beyond the samples currently held
 * in chartData.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.ui.unit.Density
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.models.model.EcgLead
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.screen.Screen

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.selection_is_out_of_range

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.analysis.ecg.viewModels.miniholter.EcgAnalysisMiniHolterViewModel
import vet.inpulse.app.analysis.ecg.views.mini_holter.MiniHolterAnalysisView
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.shared.log.LogLevel

import kotlin.uuid.Uuid

/**
 * The analysisId is passed to Koin as the construction parameter of the view model, so the
 * screen's only input reaches the rest of the analysis through that view model.
 */
class EcgAnalysisMiniHolterScreen(val analysisId: Uuid) : Screen {
    @Composable
    override fun Content() {
        val viewModel = koinInject<EcgAnalysisMiniHolterViewModel>() { parametersOf(analysisId) }
        val appPreferences = koinInject<AppPreferences>()
        val chartData by viewModel.chartData.collectAsState()
        val recordLeads by viewModel.recordLeads.collectAsState()
        val speed by viewModel.speed.collectAsState()
        val gain by viewModel.gain.collectAsState()
        val chartSamplingFrequency by viewModel.chartSamplingFrequency.collectAsState()
        val currentChartHeartRate by viewModel.currentChartHeartRate.collectAsState()
        val viewInfo by viewModel.viewInfo.collectAsState()
        // A pending scroll request stays in this state until the view calls
        // onScrollToIndexPerformed, which clears it through the view model.
        val scrollToAbsoluteDownsampledIndex by viewModel.scrollToAbsoluteDownsampledIndex.collectAsState()
        val selectedLead by viewModel.selectedLead.collectAsState()
        val chartConfig by appPreferences.chartConfig.collectAsState()
        val showFps by remember(chartConfig) { derivedStateOf { chartConfig.showFps } }
        val snackbarSender = LocalSnackbarSender.current
        // The message is resolved here during composition because stringResource is composable and
        // cannot be called inside the screenshot callback, which runs outside composition.
        val selectionOutOfRangeMessage = stringResource(Res.string.selection_is_out_of_range)
        // Each callback is wrapped in remember keyed on its captured values, so its lambda keeps
        // the same identity across recompositions. The screenshot callback is also keyed on
        // chartData, so it always measures the data currently shown.
        MiniHolterAnalysisView(
            modifier = Modifier.fillMaxSize(),
            // Until the view reports its size, the view model's initial values stand in.
            viewInfo = viewInfo ?: SizeAndDensity(0, 0, Density(1f)),
            speed = speed,
            gain = gain,
            selectedLead = selectedLead ?: EcgLead.D2,
            chartSamplingFrequency = chartSamplingFrequency,
            currentChartHeartRate = currentChartHeartRate,
            leadItems = recordLeads,
            chartConfig = chartConfig,
            verticalGraphLines = viewModel.verticalGraphLines,
            defaultReportChartLines = viewModel.defaultReportChartLines,
            reportChartLinesOptions = viewModel.reportChartLinesOptions,
            chartData = chartData,
            waveformScrollState = viewModel.waveformScrollState,
            indexToScroll = scrollToAbsoluteDownsampledIndex,
            onEcgSpeedSelected = remember(viewModel) { { viewModel.updateSpeed(it) } },
            onEcgGainSelected = remember(viewModel) { { viewModel.updateGain(it) } },
            onEcgLeadSelected = remember(viewModel) { { viewModel.setSelectedLead(it) } },
            onVisibleIndexesChanged = remember(viewModel) { { viewModel.updateVisibleChartIndexes(it) } },
            onScrollToIndexOnModuleRequest = remember(viewModel) { { index, module -> viewModel.scrollToIndexOnModule(index, module) } },
            onAttachScreenshotToReport = remember(chartData, snackbarSender, selectionOutOfRangeMessage, viewModel) {
                { range, pageOrientation, graphsOnPage ->
                    val chartSize = chartData.sumOf { it.data.data.storage.size }
                    // A selection starting past the loaded samples cannot be captured
                    if (range.first >= chartSize) {
                        // chartSize counts samples across every segment. For example, segments of
                        // 1000 and 500 samples give 1500, so a range starting at 1500 shows this
                        // error snackbar and a range starting at 1499 is passed on.
                        snackbarSender.send(
                            AppNotificationContent(
                                AppSnackbarVisuals(
                                    selectionOutOfRangeMessage,
                                    level = LogLevel.ERROR
                                )
                            )
                        )
                    } else {
                        viewModel.screenShotAndAddToReport(range, pageOrientation, graphsOnPage)
                        // This notification is sent only on the accepted branch, so an
                        // out-of-range selection produces the error snackbar and no attach
                        // notification.
                        viewModel.emitNotification(EcgAnalysisViewModelNotifications.AttachScreenShot)
                    }
                }
            },
            onViewInfoChanged = remember(viewModel) { { viewModel.updateViewInfo(it) } },
            onScrollToIndexPerformed = remember(viewModel) { { viewModel.clearScrollToIndex() } },
        )
    }
}
