package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.screen.Screen

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.selection_is_out_of_range

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel
import vet.inpulse.app.analysis.ecg.views.parallel.ParallelAnalysisOverlappingComplexDialogView
import vet.inpulse.app.analysis.ecg.views.parallel.ParallelAnalysisView
import vet.inpulse.app.analysis.ecg.views.shared.MorphologySelectionBounds
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.shared.log.LogLevel

/**
 * Shows one analysis's leads side by side and routes selections to the report or to morphology
 * analysis.
 */
class EcgAnalysisParallelScreen(
    val analysisId: Uuid
) : Screen {
    @Composable
    override fun Content() {
        // The analysis id is passed as a Koin parameter, so the injected view model is built for
        // this screen's analysis.
        val viewModel = koinInject<EcgAnalysisParallelViewModel>(
            parameters = { parametersOf(analysisId) },
        )
        val appPreferences = koinInject<AppPreferences>()
        val chartData by viewModel.chartData.collectAsState()
        val speed by viewModel.speed.collectAsState()
        val gain by viewModel.gain.collectAsState()
        val chartSamplingFrequency by viewModel.chartSamplingFrequency.collectAsState()
        val currentChartHeartRate by viewModel.currentChartHeartRate.collectAsState()
        val ecgDataType by viewModel.ecgDataType.collectAsState()
        val selectedLeads by viewModel.selectedLeads.collectAsState()
        val isZoomAutomatic by viewModel.isZoomAutomatic.collectAsState()
        val showRPeaks by viewModel.showRPeaks.collectAsState()
        val scrollToAbsoluteDownsampledIndex by viewModel.scrollToAbsoluteDownsampledIndex.collectAsState()
        val chartConfig by appPreferences.chartConfig.collectAsState()
        // Reading showFps through derivedStateOf keeps unrelated chartConfig fields from
        // invalidating readers of this value. The remember key rebuilds it whenever the config
        // object is replaced.
        val showFps by remember(chartConfig) { derivedStateOf { chartConfig.showFps } }
        var openSelectionIsOverlappingWaveformsDialog by rememberSaveable { mutableStateOf(false) }
        var parallelSelectionIndexes by rememberSaveable { mutableStateOf<IntRange?>(null) }
        val snackbarSender = LocalSnackbarSender.current
        val selectionOutOfRangeMessage = stringResource(Res.string.selection_is_out_of_range)
        val segmentationAiModel by viewModel.segmentationAiModel.collectAsState()
        // Keyed on nothing, this derivedStateOf still tracks segmentationAiModel, so the bounds
        // recompute when the model changes. Both limits are twice the model's input lengths; a
        // model taking 50 to 400 samples allows selections of 100 to 800.
        val selectionBounds by remember {
            derivedStateOf {
                MorphologySelectionBounds(
                    defaultLength = 100f,
                    minLength = segmentationAiModel.modelMinInputLength * 2f,
                    maxLength = segmentationAiModel.modelMaxInputLength * 2f,
                )
            }
        }

        // Scroll state and vertical squares are read straight from the view model rather than
        // collected, so they are shared with it and not copied.
        ParallelAnalysisView(
            modifier = Modifier.fillMaxSize(),
            ecgSpeed = speed,
            ecgGain = gain,
            ecgVerticalSquares = viewModel.chartVerticalSquares,
            chartSamplingFrequency = chartSamplingFrequency,
            leads = selectedLeads,
            isZoomAutomatic = isZoomAutomatic,
            showRPeaksInCycles = showRPeaks,
            onEcgPositionChange = viewModel::updateConfig,
            currentChartHeartRate = currentChartHeartRate,
            chartConfig = chartConfig,
            ecgDataType = ecgDataType,
            dataset = chartData,
            scrollToAbsoluteDownsampledIndexOnLeadChange = scrollToAbsoluteDownsampledIndex,
            scrollState = viewModel.waveformScrollState,
            selectionBounds = selectionBounds,
            showFps = showFps,
            onSetAutoZoom = viewModel::setAutoZoom,
            onSpeedChanged = viewModel::setSpeed,
            onGainChanged = viewModel::setGain,
            onVisibleChartIndexesChanged = { start, end ->
                viewModel.updateVisibleChartIndexes(IntRange(start, end))
            },
            addToReport = { indexes, orientation ->
                val startIndex = indexes.first
                // The selection must start inside the loaded samples of the first chart
                val dataLength = chartData.firstOrNull()?.data?.data?.storage?.size ?: 0
                if (startIndex < dataLength) {
                    // The lead count is passed so the screenshot covers every displayed lead, not
                    // just the first chart's.
                    viewModel.screenShotAndAddToReport(
                        indexes,
                        orientation,
                        leadsLength = selectedLeads.size
                    )
                    // The notification goes out right after the screenshot call, so it does not
                    // wait for any result from it.
                    viewModel.emitNotification(EcgAnalysisViewModelNotifications.AttachScreenShot)
                } else {
                    // An out-of-range start adds nothing to the report. The user gets an error
                    // snackbar instead.
                    snackbarSender.send(
                        AppNotificationContent(
                            AppSnackbarVisuals(
                                message = selectionOutOfRangeMessage,
                                level = LogLevel.ERROR,
                            )
                        )
                    )
                }
            },
            morphologySelected = { absoluteIndexStart, absoluteIndexEnd ->
                val indexes = IntRange(
                    start = absoluteIndexStart,
                    endInclusive = absoluteIndexEnd
                )
                val numberOfComplexes = viewModel.getNumberOfComplexesInSelection(indexes)
                // Several complexes in the selection: let the user choose how to analyse them
                if (numberOfComplexes > 1) {
                    // The range is stored alongside the flag so the dialog's confirm actions know
                    // which selection to analyse. Both survive recreation through
                    // rememberSaveable.
                    openSelectionIsOverlappingWaveformsDialog = true
                    parallelSelectionIndexes = indexes
                } else {
                    // With zero or one complex there is nothing to choose, so the analysis starts
                    // at once as a non-single-complex one, the same as confirming "multiple" in
                    // the dialog.
                    viewModel.createMorphologyAnalysis(indexes = indexes, singleComplex = false)
                }
            },
            onMorphologyAnalysisSelected = { index ->
                if (viewModel.hasMorphologyAnalysisToIndex(index)) {
                    // Only indexes that already map to a morphology analysis are selected. Taps
                    // elsewhere are ignored.
                    viewModel.selectMorphologyAnalysisFromIndex(index)
                }
            },
            decrementZoom = viewModel::decrementZoom,
            incrementZoom = viewModel::incrementZoom,
        )
        // The dialog needs both flags. The null check keeps the `!!` in the confirm callbacks from
        // throwing if the saved range was lost while the dialog flag stayed true.
        if (openSelectionIsOverlappingWaveformsDialog && parallelSelectionIndexes != null) {
            // Every exit path clears both the flag and the range, so a later selection never
            // reuses a stale range.
            ParallelAnalysisOverlappingComplexDialogView(
                onDismiss = {
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
                onConfirmMultipleComplexes = {
                    viewModel.createMorphologyAnalysis(
                        indexes = parallelSelectionIndexes!!,
                        singleComplex = false
                    )
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
                onConfirmSingleComplex = {
                    viewModel.createMorphologyAnalysis(
                        indexes = parallelSelectionIndexes!!,
                        singleComplex = true
                    )
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
            )
        }
    }
}
