/*
 * Shows one ECG analysis as parallel leads on a Voyager screen, feeding view-model state flows and
 * the chart preference into ParallelAnalysisView and sending its callbacks back to the view model.
 * Screenshots are taken only when the selection starts inside the first chart's loaded samples;
 * otherwise an error snackbar is sent. Section selections that overlap managers or waveforms
 * produce a notification instead of an analysis. A selection with more than one complex opens a
 * dialog that decides whether the morphology analysis is promediated. Two local Compose states
 * drive that dialog, and every dialog action clears both of them.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
 * Holds only the analysis id, which is handed to Koin when the view model is injected.
 */
class EcgAnalysisParallelScreen(
    val analysisId: Uuid
) : Screen {
    @Composable
    override fun Content() {
        // The id is given as a Koin parameter, so the injected view model is built for this
        // particular analysis.
        val viewModel = koinInject<EcgAnalysisParallelViewModel>(
            parameters = { parametersOf(analysisId) },
        )
        val appPreferences = koinInject<AppPreferences>()
        // Each collectAsState subscribes to a StateFlow and recomposes Content on emission. The
        // callbacks below read these delegated values as of the latest recomposition.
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
        // The open flag uses rememberSaveable while the selected range uses plain remember. The
        // dialog appears only when the flag is true and the range is non-null.
        var openSelectionIsOverlappingWaveformsDialog by rememberSaveable { mutableStateOf(false) }
        var parallelSelectionIndexes by remember { mutableStateOf<IntRange?>(null) }
        val snackbarSender = LocalSnackbarSender.current
        val selectionOutOfRangeMessage = stringResource(Res.string.selection_is_out_of_range)
        val segmentationAiModel by viewModel.segmentationAiModel.collectAsState()
        // The AI model takes between modelMinInputLength and modelMaxInputLength samples; a
        // selection shorter than the minimum is too small, and twice the minimum up to twice the
        // maximum is the ideal range. Converted to milliseconds at the chart sampling frequency.
        val selectionBounds = remember(segmentationAiModel, chartSamplingFrequency) {
            // A sampling frequency of zero or below falls back to 1000 Hz, so toMs never divides
            // by zero. Example at 250 Hz with input lengths 500 and 2000: minCut = 500*1000/250 =
            // 2000 ms, minIdeal = 4000 ms and maxIdeal = 16000 ms.
            val frequency = if (chartSamplingFrequency > 0f) chartSamplingFrequency else 1000f
            val toMs = { samples: Int -> samples * 1000f / frequency }
            val minCut = toMs(segmentationAiModel.modelMinInputLength)
            // The +1 floors keep minCut < minIdeal < maxIdeal strictly ordered even for degenerate
            // lengths. For example, lengths of 0 give 0, 1 and 2 ms.
            val minIdeal = maxOf(toMs(segmentationAiModel.modelMinInputLength * 2), minCut + 1f)
            val maxIdeal = maxOf(toMs(segmentationAiModel.modelMaxInputLength * 2), minIdeal + 1f)
            MorphologySelectionBounds(minCutMs = minCut, minIdealMs = minIdeal, maxIdealMs = maxIdeal)
        }

        // A null selectedLeads is passed as an empty set. The scroll callbacks let the view ask
        // for a scroll and then report it done, so the view model can clear the pending index.
        ParallelAnalysisView(
            modifier = Modifier.fillMaxSize(),
            speed = speed,
            gain = gain,
            chartVerticalSquares = viewModel.chartVerticalSquares,
            chartSamplingFrequency = chartSamplingFrequency,
            selectedLeads = selectedLeads ?: emptySet(),
            isZoomAutomatic = isZoomAutomatic,
            showRPeaks = showRPeaks,
            onShowRPeaksChanged = viewModel::setShowRPeaks,
            currentChartHeartRate = currentChartHeartRate,
            chartConfig = chartConfig,
            ecgDataType = ecgDataType,
            chartData = chartData,
            indexToScroll = scrollToAbsoluteDownsampledIndex,
            waveformScrollState = viewModel.waveformScrollState,
            selectionBounds = selectionBounds,
            showFps = chartConfig.showFps,
            onEcgGainChanged = viewModel::updateGain,
            onEcgSpeedChanged = viewModel::updateSpeed,
            onSelectedLeadsChanged = viewModel::setSelectedLeads,
            onVisibleIndexesChanged = { start, end ->
                viewModel.updateVisibleChartIndexes(IntRange(start, end))
            },
            onAttachScreenshotToReport = { indexes, orientation ->
                // The selection must start inside the loaded samples of the first chart
                val dataLength = chartData.firstOrNull()?.data?.data?.storage?.size ?: 0
                if (indexes.first < dataLength) {
                    // Every displayed lead becomes one chart line of the captured page.
                    viewModel.screenShotAndAddToReport(
                        downSampledAbsoluteIndexes = indexes,
                        pageOrientation = orientation,
                        chartLines = chartData.size,
                    )
                    // The notification is emitted only after the screenshot request is made. Both
                    // happen only in the in-range branch.
                    viewModel.emitNotification(EcgAnalysisViewModelNotifications.AttachScreenShot)
                } else {
                    // An out-of-range start sends an error-level snackbar with the localized
                    // message, and nothing is added to the report.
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
            onSelectSectionForAnalysis = { absoluteIndexStart, absoluteIndexEnd ->
                val indexes = IntRange(absoluteIndexStart, absoluteIndexEnd)
                when {
                    // The when branches run in order and the first match wins. A selection
                    // overlapping both managers and waveforms therefore yields only the managers
                    // notification, and complexes are counted only for selections that overlap
                    // neither.
                    viewModel.selectionIsOverlappingManagers(indexes) ->
                        viewModel.emitNotification(EcgAnalysisViewModelNotifications.SelectionIsOverlappingManagers)
                    // Waveform overlap is checked before the complex count, so such a selection
                    // never reaches the promediation dialog.
                    viewModel.selectionIsOverlappingWaveforms(indexes) ->
                        viewModel.emitNotification(EcgAnalysisViewModelNotifications.SelectionIsOverlappingWaveforms)
                    // Several complexes in the selection: let the user choose how to analyse them
                    viewModel.getNumberOfComplexesInSelection(indexes) > 1 -> {
                        // The range is stored before the flag is raised, so the dialog guard below
                        // finds both set on the next recomposition.
                        parallelSelectionIndexes = indexes
                        openSelectionIsOverlappingWaveformsDialog = true
                    }
                    else -> viewModel.createMorphologyAnalysis(
                        downSampledAbsoluteIndexes = indexes,
                        shouldBePromediated = false,
                    )
                }
            },
            onSampleIndexClicked = { index ->
                // Only indexes that already map to a morphology analysis are selected.
                if (viewModel.hasMorphologyAnalysisToIndex(index)) {
                    // Clicks on other indexes are ignored silently.
                    viewModel.selectMorphologyAnalysisFromIndex(index)
                }
            },
            onScrollToIndexOnModuleRequest = viewModel::scrollToIndexOnModule,
            onScrollToIndexPerformed = viewModel::clearScrollToIndex,
        )
        // Copying the state into a local val lets the null check smart-cast it to IntRange. The
        // dialog lambdas capture this non-null value.
        val selection = parallelSelectionIndexes
        if (openSelectionIsOverlappingWaveformsDialog && selection != null) {
            // All three actions reset the flag and the range together, which closes the dialog.
            // The two confirm actions differ only in shouldBePromediated, and dismissing creates
            // no analysis.
            ParallelAnalysisOverlappingComplexDialogView(
                onDismissRequest = {
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
                onConfirmWithoutPromediationRequest = {
                    viewModel.createMorphologyAnalysis(
                        downSampledAbsoluteIndexes = selection,
                        shouldBePromediated = false,
                    )
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
                onConfirmRequest = {
                    viewModel.createMorphologyAnalysis(
                        downSampledAbsoluteIndexes = selection,
                        shouldBePromediated = true,
                    )
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
            )
        }
    }
}
