/*
 * Shows the morphology step of an ECG analysis by resolving a view model for the given analysis
 * id, collecting its state flows and the app's chart preferences as Compose state, and passing
 * them with callbacks to MorphologyAnalysisView. Most callbacks forward straight to view-model
 * methods. A few add logic: centring the scroll on a selected analysis, checking a tap position,
 * and choosing how to create an analysis from a selection. Two dialogs and a pending selection
 * range live in saveable local state, and every dialog handler resets that state when it closes.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel
import vet.inpulse.app.analysis.ecg.views.morphology.MorphologyAnalysisView
import vet.inpulse.app.analysis.ecg.views.morphology.components.CalculationMethodSettingsDialogView
import vet.inpulse.app.analysis.ecg.views.parallel.ParallelAnalysisOverlappingComplexDialogView
import vet.inpulse.app.analysis.ecg.views.shared.MorphologySelectionBounds
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.views.inp_scrollbar.getSize

/**
 * Voyager screen keyed by the analysis id, which is the only input it needs. Everything else comes
 * from injected objects.
 */
class EcgAnalysisMorphologyScreen(val analysisId: Uuid) : Screen {

    @OptIn(ExperimentalUuidApi::class)
    @Composable
    override fun Content() {
        // The analysis id is passed as a Koin definition parameter, so the resolved view model is
        // bound to this analysis.
        val viewModel = koinInject<EcgAnalysisMorphologyViewModel> { parametersOf(analysisId) }
        val appPreferences = koinInject<AppPreferences>()

        // Each collectAsState subscribes to a view-model flow, so a new emission recomposes the
        // screen with the latest value.
        val recordChartData by viewModel.chartData.collectAsState()
        val recordLeads by viewModel.recordLeads.collectAsState()
        val speed by viewModel.speed.collectAsState()
        val gain by viewModel.gain.collectAsState()
        val samplingFrequency by viewModel.chartSamplingFrequency.collectAsState()
        val selectedLead by viewModel.selectedLead.collectAsState()
        val analysisNumbers by viewModel.analysisNumbers.collectAsState()
        val selectedAnalysisNumber by viewModel.selectedAnalysisNumber.collectAsState()
        val managingState by viewModel.managingState.collectAsState()
        val analysisSamplingFrequency by viewModel.analysisSamplingFrequency.collectAsState()
        val chartData by viewModel.analysisChartData.collectAsState()
        val analysisMarkers by viewModel.analysisMarkers.collectAsState()
        val parameters by viewModel.analysisParameters.collectAsState()
        val complexAxis by viewModel.analysisComplexAxis.collectAsState()
        val scrollToAbsoluteIndex by viewModel.scrollToAbsoluteDownsampledIndex.collectAsState()
        val chartConfig by appPreferences.chartConfig.collectAsState()

        // rememberSaveable keeps dialog visibility across configuration changes and saved-state
        // restoration, not only across recompositions.
        var calculationMethodSettingsDialogIsVisible by rememberSaveable { mutableStateOf(false) }
        var openSelectionIsOverlappingWaveformsDialog by rememberSaveable { mutableStateOf(false) }
        // IntRange is not directly saveable, so the Saver stores it as a two-element list [first,
        // last] and rebuilds it with first..last. For example, 1200..1850 is saved as [1200, 1850]
        // and restored as 1200..1850. A null range saves nothing and comes back as the initial
        // null.
        var parallelSelectionIndexes by rememberSaveable(
            stateSaver = Saver<IntRange?, List<Int>>({ it?.let { range -> listOf(range.first, range.last) } }, { it[0]..it[1] })
        ) { mutableStateOf<IntRange?>(null) }

        // Only the first element of the record chart data is passed on as the original chart data;
        // it is null when the list is empty.
        val recordSelectedChartData = recordChartData.firstOrNull()

        val segmentationAiModel by viewModel.segmentationAiModel.collectAsState()
        // derivedStateOf reads the segmentation model state, so the bounds are rebuilt only when
        // that model changes. The recommended lengths are twice the model's input limits; a
        // minimum input length of 256 gives a recommended minimum selection of 512. The
        // isoelectric tolerance is fixed at 100.
        val recommendedSelectionLengthRange by remember {
            derivedStateOf {
                MorphologySelectionBounds(
                    positiveIsoElectricLineTolerance = 100f,
                    recommandedMinimumSelectionLength = segmentationAiModel.modelMinInputLength * 2f,
                    recommandedMaximumSelectionLength = segmentationAiModel.modelMaxInputLength * 2f,
                )
            }
        }

        // When an analysis is selected, the screen also asks for its index range and scrolls to
        // the start plus half the size reported by getSize. If the view model returns no range, it
        // does not scroll.
        MorphologyAnalysisView(
            modifier = Modifier.fillMaxSize(),
            speed = speed,
            gain = gain,
            samplingFrequency = samplingFrequency,
            selectedLead = selectedLead,
            analysisIds = analysisNumbers,
            selectedAnalysisNumber = selectedAnalysisNumber,
            managingState = managingState,
            analysisSamplingFrequency = analysisSamplingFrequency,
            chartData = chartData,
            parameters = parameters,
            analysisMarkers = analysisMarkers,
            analysisComplexAxis = complexAxis,
            chartConfig = chartConfig,
            recordLeads = recordLeads,
            originalChartData = recordSelectedChartData,
            scrollToAbsoluteIndex = scrollToAbsoluteIndex,
            waveformScrollState = viewModel.waveformScrollState,
            recommendedSelectionLengthRange = recommendedSelectionLengthRange,
            changeToParallelAnalysis = {
                viewModel.changeToModule(EcgAnalysisModules.PARALLEL)
            },
            isEditModeOn = viewModel::isEditModeOn,
            setEditModeOn = viewModel::setEditModeOn,
            updateSpeed = viewModel::updateSpeed,
            selectAnalysis = { analysisNumber ->
                viewModel.selectAnalysis(analysisNumber)
                viewModel.getAnalysisIndexes(analysisNumber)?.let { indexes ->
                    viewModel.scrollToIndex(indexes.first + indexes.getSize() / 2)
                }
            },
            updateGain = viewModel::updateGain,
            toggleParameter = viewModel::toggleParameterTableVisibility,
            openCalculationMethodSettingsDialog = {
                calculationMethodSettingsDialogIsVisible = true
            },
            updateDeleteMode = viewModel::updateDeleteMode,
            updateAdditionMode = viewModel::updateAdditionMode,
            handleAutomaticAnalysisRequest = { absoluteIndexStart, absoluteIndexEnd ->
                val selectedIndexes = IntRange(absoluteIndexStart, absoluteIndexEnd)
                val complexesInSelection = viewModel.getNumberOfComplexesInSelection(selectedIndexes)

                if (complexesInSelection > 1) {
                    // A selection covering more than one complex does not create anything yet. It
                    // opens the overlapping-waveforms dialog and stores the range so that dialog
                    // can use it later.
                    openSelectionIsOverlappingWaveformsDialog = true
                    parallelSelectionIndexes = selectedIndexes
                } else {
                    // With zero or one complex in the selection, the analysis is created right
                    // away with the flag set to false.
                    viewModel.createMorphologyAnalysis(selectedIndexes, separateComplexesDetectionFromAnalysisCreation = false)
                }
            },
            updateVisibleChartIndexes = { start, end ->
                viewModel.updateVisibleChartIndexes(IntRange(start, end))
            },
            selectAnalysisFromIndex = {
                if (viewModel.hasAnalysisToIndex(it)) {
                    // Selection happens only when the view model reports an analysis at that
                    // index, so taps elsewhere do nothing here.
                    viewModel.selectAnalysisFromIndex(it)
                }
            },
            updateBaselines = viewModel::updateBaselines,
            updateEnd = viewModel::updateEnd,
        )


        // complexAxis is a delegated property, so Kotlin cannot smart-cast it after the null
        // check. The next line re-reads it with !!, and it was just checked as non-null. The
        // dialog starts from the current axis method, and saving stores the new method and closes
        // the dialog.
        if (calculationMethodSettingsDialogIsVisible && complexAxis != null) {
            val axis = complexAxis!!
            CalculationMethodSettingsDialogView(
                onCancel = { calculationMethodSettingsDialogIsVisible = false },
                method = axis.method,
                saveConfiguration = {
                    viewModel.updateComplexAxisMethod(it)
                    calculationMethodSettingsDialogIsVisible = false
                }
            )
        }

        // Both creating handlers pass the stored range and differ only in the flag: false for
        // separate analysis, true for one fused analysis. Every handler, including close, clears
        // both the visibility flag and the range, which removes the dialog on the next
        // recomposition.
        if (openSelectionIsOverlappingWaveformsDialog && parallelSelectionIndexes != null) {
            ParallelAnalysisOverlappingComplexDialogView(
                onClose = {
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
                onSeparateAnalysis = {
                    viewModel.createMorphologyAnalysis(parallelSelectionIndexes!!, separateComplexesDetectionFromAnalysisCreation = false)
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
                onOneFusionedAnalysis = {
                    viewModel.createMorphologyAnalysis(parallelSelectionIndexes!!, separateComplexesDetectionFromAnalysisCreation = true)
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
            )
        }
    }
}
