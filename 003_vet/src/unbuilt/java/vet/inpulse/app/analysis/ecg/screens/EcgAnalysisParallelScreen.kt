/*
 * Shows the parallel ECG waveform view for one analysis. It feeds the view-model's state flows and
 * the saved chart settings into ParallelAnalysisView, and sends that view's callbacks back to the
 * view-model. A section selection that holds more than one complex is held in screen-local
 * saveable state and opens a confirmation dialog. Only after that choice is a morphology analysis
 * created. A screenshot request whose range starts past the loaded samples shows an error snackbar
 * instead of capturing.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.shared.log.LogLevel

/**
 * analysisId is the only input the screen holds; it picks which analysis the injected view-model
 * loads.
 */
class EcgAnalysisParallelScreen(val analysisId: Uuid) : Screen {
    @Composable
    override fun Content() {
        // The id is passed as a Koin parameter, so the view-model is resolved for this analysis
        // rather than as a parameterless instance.
        val viewModel = koinInject<EcgAnalysisParallelViewModel>(parameters = { parametersOf(analysisId) })
        val appPreferences = koinInject<AppPreferences>()
        val chartData by viewModel.chartData.collectAsState()
        val verticalSquares = viewModel.chartVerticalSquares
        val chartSamplingFrequency by viewModel.chartSamplingFrequency.collectAsState()
        val currentChartHeartRate by viewModel.currentChartHeartRate.collectAsState()
        val ecgDataType by viewModel.ecgDataType.collectAsState()
        val scrollState = viewModel.waveformScrollState
        val selectedLeads by viewModel.selectedLeads.collectAsState()
        val isZoomAutomatic by viewModel.isZoomAutomatic().collectAsState()
        val scrollToAbsoluteDownsampledIndex by viewModel.scrollToAbsoluteDownsampledIndex.collectAsState()
        val chartConfig by appPreferences.chartConfig.collectAsState()

        // Both dialog values use rememberSaveable, so a pending overlap choice survives
        // configuration changes. IntRange is not Serializable, so it is saved as its two ends.
        var openSelectionIsOverlappingWaveformsDialog by rememberSaveable { mutableStateOf(false) }
        var parallelSelectionIndexes by rememberSaveable(
            stateSaver = Saver<IntRange?, List<Int>>({ it?.let { range -> listOf(range.first, range.last) } }, { it[0]..it[1] })
        ) { mutableStateOf<IntRange?>(null) }
        // The snackbar sender and the localized message are read here, in composable scope,
        // because the screenshot callback runs outside composition and cannot call stringResource
        // itself.
        val snackbarSender = LocalSnackbarSender.current
        val selectionIsOutOfRangeMessage = stringResource(Res.string.selection_is_out_of_range)

        // Speed and gain are collected inline rather than delegated, so each recomposition passes
        // their current values. Every user action goes back through the lambdas below.
        ParallelAnalysisView(
            modifier = Modifier.fillMaxSize(),
            drawingSpeed = viewModel.speed.collectAsState().value,
            drawingGain = viewModel.gain.collectAsState().value,
            verticalSquares = verticalSquares,
            chartSamplingFrequency = chartSamplingFrequency,
            selectedLeads = selectedLeads,
            isZoomAutomatic = isZoomAutomatic,
            currentChartHeartRate = currentChartHeartRate,
            chartConfig = chartConfig,
            ecgDataType = ecgDataType,
            chartMap = chartData,
            absoluteDownsampledIndexToScroll = scrollToAbsoluteDownsampledIndex,
            scrollState = scrollState,
            onUpdateSpeed = viewModel::speedControllerWithDebounce,
            onUpdateGain = viewModel::gainControllerWithDebounce,
            onUpdateIsZoomAutomatic = viewModel::autoZoomControllerWithDebounce,
            onUpdateVisibleChartIndexes = { start, end ->
                viewModel.updateVisibleChartIndexes(start..end)
            },
            onScreenShotAndAddToReport = { visibleIndexRange, fileOrientation ->
                val indexesRange = visibleIndexRange
                if (indexesRange.first >= (chartData.firstOrNull()?.data?.data?.storage?.size ?: 0)) {
                    // The guard compares the range start with the sample storage size of the first
                    // chart entry only. With storage size 5000, a range of 5200..6000 lands here.
                    // If chartData is empty, the size falls back to 0, so any non-negative start
                    // is rejected.
                    snackbarSender.send(
                        AppNotificationContent(
                            AppSnackbarVisuals(
                                message = selectionIsOutOfRangeMessage,
                                level = LogLevel.ERROR
                            )
                        )
                    )
                    // This labelled return leaves only the lambda, skipping both the screenshot
                    // and the AttachScreenShot notification.
                    return@ParallelAnalysisView
                }

                viewModel.screenShotAndAddToReport(
                    indexes = visibleIndexRange,
                    orientation = fileOrientation,
                    numChamber = selectedLeads.size
                )
                viewModel.emitNotification(
                    EcgAnalysisViewModelNotifications.AttachScreenShot
                )
            },
            onSelectedSection = { absoluteIndexStart, absoluteIndexEnd ->
                val selectedIndexes = IntRange(absoluteIndexStart, absoluteIndexEnd)
                val numberOfParallelWaveforms = viewModel.getNumberOfComplexesInSelection(
                    selectedIndexes
                )
                if (numberOfParallelWaveforms > 1) {
                    // The range and the flag are set together because the dialog below renders
                    // only when both are present. For example, two complexes in 100..900 open the
                    // dialog, while a count of 1 or 0 goes straight to analysis.
                    openSelectionIsOverlappingWaveformsDialog = true
                    parallelSelectionIndexes = selectedIndexes
                } else {
                    // A single complex (or none) is analyzed at once with the parallel highlight
                    // left active.
                    viewModel.createMorphologyAnalysis(
                        visibleChartIndexes = selectedIndexes,
                        deactivateHighlight = false
                    )
                }
            },
            onUpdateSelectedMorphologyAnalysisDetailsIndex = {
                if (viewModel.hasMorphologyAnalysisToIndex(it)) {
                    // The selection changes only when the view-model reports an analysis at that
                    // index; other indexes are ignored.
                    viewModel.selectMorphologyAnalysisFromIndex(it)
                }
            },
            onScreenShotChartToImageFile = viewModel::screenShotAndSaveToExternalFile,
            onScreenShotChart = viewModel::screenShotAndSaveToInternalFile
        )

        // The null check makes the !! inside the dialog's callback hold for the selection being
        // shown, since both values are cleared together on each exit path.
        if (openSelectionIsOverlappingWaveformsDialog && parallelSelectionIndexes != null) {
            // Either button closes the dialog by clearing both values. Only the deactivate choice
            // creates the analysis, with deactivateHighlight set to true, and it reads the range
            // before clearing it.
            ParallelAnalysisOverlappingComplexDialogView(
                onClickDeselectSelection = {
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
                onClickDeactivateParallelHighlight = {
                    viewModel.createMorphologyAnalysis(
                        visibleChartIndexes = parallelSelectionIndexes!!,
                        deactivateHighlight = true
                    )
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                }
            )
        }
    }
}
