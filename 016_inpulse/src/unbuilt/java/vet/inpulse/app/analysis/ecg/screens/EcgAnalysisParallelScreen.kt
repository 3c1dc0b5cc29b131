/*
 * Shows the parallel ECG analysis screen for one analysis. It gets a view model, built with
 * `analysisId` as its Koin parameter, plus the app preferences, turns their state flows into
 * Compose state and hands them with callbacks to `ParallelAnalysisView`. A selection that spans
 * more than one complex is kept in saveable state and opens a dialog. The dialog either calls
 * `createMorphologyAnalysis` with `false` or `true`, or dismisses, and every path clears both
 * state values. A screenshot request is first checked against the sample count of the first chart
 * series, and only then forwarded to the view model.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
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
import vet.inpulse.shared.models.PageOrientation

/**
 * `analysisId` is only used as the Koin parameter for the view model, so it decides which
 * analysis's data the screen shows.
 */
class EcgAnalysisParallelScreen(val analysisId: Uuid) : Screen {

    @Composable
    override fun Content() {
        // `parametersOf(analysisId)` is evaluated inside the lambda, so Koin receives the id when
        // it builds the view model.
        val viewModel = koinInject<EcgAnalysisParallelViewModel> { parametersOf(analysisId) }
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
        // Kept with `rememberSaveable` so an open dialog stays open when the state is saved and
        // restored, such as on a configuration change.
        var openSelectionIsOverlappingWaveformsDialog by rememberSaveable { mutableStateOf(false) }
        // `IntRange` has no built-in saver, so the range is stored as `[first, last]` and rebuilt
        // with `first..last`; for example 120..480 is saved as `[120, 480]`, and a null range is
        // not saved, so it restores to the initial null.
        var parallelSelectionIndexes by rememberSaveable(
            stateSaver = Saver<IntRange?, List<Int>>({ it?.let { range -> listOf(range.first, range.last) } }, { it[0]..it[1] })
        ) { mutableStateOf<IntRange?>(null) }
        val snackbarSender = LocalSnackbarSender.current
        val selectionOutOfRangeMessage = stringResource(Res.string.selection_is_out_of_range)
        val segmentationAiModel by viewModel.segmentationAiModel.collectAsState()
        // Because `segmentationAiModel` is delegated state read inside `derivedStateOf`, the
        // bounds are recomputed when the model changes. The first value is fixed at 100 and the
        // model's min and max input lengths are doubled, so lengths 250 and 1000 give 500 and
        // 2000.
        val selectionBounds by remember {
            derivedStateOf {
                MorphologySelectionBounds(
                    100.0f,
                    segmentationAiModel.modelMinInputLength * 2.0f,
                    segmentationAiModel.modelMaxInputLength * 2.0f
                )
            }
        }

        // Callbacks are wrapped in `remember` keyed on what they capture, so the same lambda
        // instance is passed on each recomposition until a key changes.
        ParallelAnalysisView(
            modifier = Modifier.fillMaxSize(),
            ecgSpeed = speed,
            ecgGain = gain,
            chartVerticalSquares = viewModel.chartVerticalSquares,
            chartSamplingFrequency = chartSamplingFrequency,
            selectedLeads = selectedLeads,
            isZoomAutomatic = isZoomAutomatic,
            showRPeaks = showRPeaks,
            onShowRPeaksChange = remember(viewModel) { viewModel::toggleRPeaksVisibility },
            currentChartHeartRate = currentChartHeartRate,
            chartConfig = chartConfig,
            ecgType = ecgDataType,
            data = chartData,
            scrollToAbsoluteDownsampledIndex = scrollToAbsoluteDownsampledIndex,
            scrollState = viewModel.waveformScrollState,
            selectionBounds = selectionBounds,
            onTypeChanged = remember(viewModel) { viewModel::updateEcgType },
            onGainChanged = remember(viewModel) { viewModel::updateGain },
            onSpeedChanged = remember(viewModel) { viewModel::updateSpeed },
            onVisibleIndexesChanged = remember(viewModel) { { start, end ->
                viewModel.updateVisibleChartIndexes(start..end)
            } },
            onScreenshot = remember(snackbarSender, selectionOutOfRangeMessage, viewModel, chartData, selectedLeads) {
                { ecgIndexesRange, fileOrientation ->
                    // A selection starting past the recorded samples cannot be captured
                    if (ecgIndexesRange.first >= (chartData.firstOrNull()?.data?.data?.storage?.size ?: 0)) {
                        // With empty `chartData` the bound falls back to 0, so every selection
                        // lands here. For 5000 stored samples, a range starting at 5000 is
                        // rejected. `chartData` and `selectedLeads` are `remember` keys so the
                        // lambda sees current values.
                        snackbarSender.send(
                            AppNotificationContent(
                                snackbarVisuals = AppSnackbarVisuals(
                                    message = selectionOutOfRangeMessage,
                                    logLevel = LogLevel.ERROR
                                )
                            )
                        )
                    } else {
                        // The selected lead count is passed along with the range and orientation.
                        viewModel.screenShotAndAddToReport(ecgIndexesRange, fileOrientation, selectedLeads.size)
                        // The notification is sent right after the screenshot call, and only on
                        // this branch.
                        viewModel.emitNotification(EcgAnalysisViewModelNotifications.AttachScreenShot)
                    }
                }
            },
            onSelectionRange = remember(viewModel, openSelectionIsOverlappingWaveformsDialog, parallelSelectionIndexes) {
                { absoluteIndexStart: Int, absoluteIndexEnd: Int ->
                    val selectionRangeIndexes = absoluteIndexStart..absoluteIndexEnd
                    // Selections spanning several complexes need the user to decide first
                    if (viewModel.getNumberOfComplexesInSelection(selectionRangeIndexes) > 1) {
                        // Both values must be set for the dialog block below to compose; the range
                        // is kept until one of the dialog actions clears it.
                        openSelectionIsOverlappingWaveformsDialog = true
                        parallelSelectionIndexes = selectionRangeIndexes
                    } else {
                        // A selection with zero or one complex skips the dialog and calls
                        // `createMorphologyAnalysis` directly with `false`.
                        viewModel.createMorphologyAnalysis(selectionRangeIndexes, false)
                    }
                }
            },
            onMorphologySelected = remember(viewModel) { { index: Int ->
                if (viewModel.hasMorphologyAnalysisToIndex(index)) viewModel.selectMorphologyAnalysisFromIndex(index)
            } },
            onSelectLead = remember(viewModel) { viewModel::unselectLead },
            onAddLead = remember(viewModel) { viewModel::selectLead }
        )

        // Setting either value back to false or null removes the dialog on the next recomposition.
        if (openSelectionIsOverlappingWaveformsDialog && parallelSelectionIndexes != null) {
            ParallelAnalysisOverlappingComplexDialogView(
                onDismiss = remember(openSelectionIsOverlappingWaveformsDialog, parallelSelectionIndexes) {
                    {
                        // Dismissing clears both values without creating any analysis.
                        openSelectionIsOverlappingWaveformsDialog = false
                        parallelSelectionIndexes = null
                    }
                },
                onCreateMorphology = remember(viewModel, openSelectionIsOverlappingWaveformsDialog, parallelSelectionIndexes) {
                    {
                        // The delegated state is read when the lambda runs; it is non-null
                        // whenever the dialog is composed, because the dialog's condition requires
                        // it.
                        viewModel.createMorphologyAnalysis(parallelSelectionIndexes!!, false)
                        openSelectionIsOverlappingWaveformsDialog = false
                        parallelSelectionIndexes = null
                    }
                },
                onCreateMorphologyWithLead = remember(viewModel, openSelectionIsOverlappingWaveformsDialog, parallelSelectionIndexes) {
                    {
                        // Same as the other create action, but passes `true` as the second
                        // argument, then clears the state.
                        viewModel.createMorphologyAnalysis(parallelSelectionIndexes!!, true)
                        openSelectionIsOverlappingWaveformsDialog = false
                        parallelSelectionIndexes = null
                    }
                }
            )
        }
    }
}
