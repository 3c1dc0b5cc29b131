/*
 * Shows the mini-Holter ECG analysis for one analysis as a Voyager screen. It gets its view model
 * from Koin, keyed by the analysis id, and also gets the app preferences. It collects their state
 * flows into Compose state and passes those values, with view-model callbacks, to
 * MiniHolterAnalysisView. A screenshot request is first checked against the number of loaded
 * downsampled samples. An out-of-range request raises an error snackbar; any other is captured
 * into the report and followed by a notification.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.selection_is_out_of_range
import kotlin.uuid.Uuid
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

/**
 * The analysisId binds this screen to a single analysis, because it is handed to the view model's
 * Koin definition.
 */
class EcgAnalysisMiniHolterScreen(
    val analysisId: Uuid
) : Screen {

    @Composable
    override fun Content() {

        // parametersOf supplies analysisId to the view model definition as its injection
        // parameter.
        val viewModel = koinInject<EcgAnalysisMiniHolterViewModel> {
            parametersOf(analysisId)
        }
        val appPreferences = koinInject<AppPreferences>()

        // Each collectAsState turns a view-model flow into Compose state, so every new emission
        // recomposes this screen and pushes the latest value into the view.
        val chartData by viewModel.chartData.collectAsState()
        val recordLeads by viewModel.recordLeads.collectAsState()
        val speed by viewModel.speed.collectAsState()
        val gain by viewModel.gain.collectAsState()
        val chartSamplingFrequency by viewModel.chartSamplingFrequency.collectAsState()
        val currentChartHeartRate by viewModel.currentChartHeartRate.collectAsState()
        val viewInfo by viewModel.viewInfo.collectAsState()
        val scrollToAbsoluteDownsampledIndex by viewModel.scrollToAbsoluteDownsampledIndex.collectAsState()
        val selectedLead by viewModel.selectedLead.collectAsState()
        // Chart configuration comes from app preferences rather than the view model, so it follows
        // the user's global settings.
        val chartConfig by appPreferences.chartConfig.collectAsState()

        val snackbarSender = LocalSnackbarSender.current
        // The string is resolved here during composition because stringResource is composable and
        // cannot be called inside the non-composable screenshot callback.
        val selectionOutOfRange = stringResource(Res.string.selection_is_out_of_range)

        MiniHolterAnalysisView(
            modifier = Modifier.fillMaxSize(),
            viewInfo = viewInfo,
            speed = speed,
            gain = gain,
            selectedLead = selectedLead,
            chartSamplingFrequency = chartSamplingFrequency,
            currentChartHeartRate = currentChartHeartRate,
            recordLeads = recordLeads,
            chartData = chartData,
            onSelectionCursorPositionerDoubleClick = viewModel::onSelectionCursorPositionerDoubleClick,
            onSelectionCursorPositionerDown = viewModel::onSelectionCursorPositionerDown,
            onSelectionCursorPositionerUp = viewModel::onSelectionCursorPositionerUp,
            onSelectionCursorPositionerDoubleDown = viewModel::onSelectionCursorPositionerDoubleDown,
            onSelectionCursorPositionerDrag = viewModel::onSelectionCursorPositionerDrag,
            onCurrentPointerPositionUpdate = viewModel::onCurrentPointerPositionUpdate,
            chartConfig = chartConfig,
            leadOptions = viewModel.verticalGraphLines,
            defaultReportChartLines = viewModel.defaultReportChartLines,
            reportChartLines = viewModel.reportChartLinesOptions,
            onScreenshotSelection = { range, page, reportLines ->
                // A selection starting past the loaded samples cannot be captured
                val totalDownsampledSize = chartData.sumOf { it.data.data.storage.size }
                if (range.first >= totalDownsampledSize) {
                    // The total is summed over all chart segments. With segments of 500 and 300
                    // samples it is 800, so a range starting at 800 lands here, while one starting
                    // at 799 is captured.
                    snackbarSender.send(
                        notificationContent = AppNotificationContent(
                            preferredLocation = AppSnackbarVisuals(message = selectionOutOfRange, type = LogLevel.ERROR),
                        )
                    )
                } else {
                    // Captures the selected range onto the given report page with the chosen
                    // lines.
                    viewModel.screenShotAndAddToReport(range, page, reportLines)
                    // This is emitted only after the capture call returns, so the notification
                    // follows the screenshot being added.
                    viewModel.emitNotification(EcgAnalysisViewModelNotifications.AttachScreenShot)
                }
            },
            onDisableSelection = viewModel::disableSelection,
            waveformScrollState = viewModel.waveformScrollState,
            scrollToDownsampledIndex = scrollToAbsoluteDownsampledIndex
        )
    }

}
