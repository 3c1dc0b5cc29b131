package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.screen.Screen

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
 * Screen for morphology analysis of one record. It wires view-model state into
 * MorphologyAnalysisView and owns two dialogs: the calculation-method settings and the
 * overlapping-complex prompt.
 */
class EcgAnalysisMorphologyScreen(val analysisId: Uuid) : Screen {

    @Composable
    override fun Content() {

        // The analysis id is passed as a Koin parameter, so the injected view model is built for
        // this analysis only.
        val viewModel: EcgAnalysisMorphologyViewModel = koinInject { parametersOf(analysisId) }
        val appPreferences: AppPreferences = koinInject()

        // chartData is a list, and only its first entry reaches the view. An empty list gives the
        // view null data.
        val data by viewModel.chartData.collectAsState()
        val leads by viewModel.recordLeads.collectAsState()
        val speed by viewModel.speed.collectAsState()
        val gain by viewModel.gain.collectAsState()
        val samplingFrequency by viewModel.chartSamplingFrequency.collectAsState()
        val lead by viewModel.selectedLead.collectAsState()
        val analysesIds by viewModel.analysisNumbers.collectAsState()
        val selectedAnalysisId by viewModel.selectedAnalysisNumber.collectAsState()
        val selectedAnalysisEditingState by viewModel.managingState.collectAsState()
        val originalSamplingFrequency by viewModel.analysisSamplingFrequency.collectAsState()
        val analysisData by viewModel.analysisChartData.collectAsState()
        val analysisMarkers by viewModel.analysisMarkers.collectAsState()
        val analysisParameters by viewModel.analysisParameters.collectAsState()
        val analysisComplexAxis by viewModel.analysisComplexAxis.collectAsState()
        val absoluteIndexToScroll by viewModel.scrollToAbsoluteDownsampledIndex.collectAsState()
        val chartConfig by appPreferences.chartConfig.collectAsState()

        // Re-created whenever chartConfig changes, so the derived value always follows the latest
        // showFps.
        val mEnableFPSCounter by remember(chartConfig) {
            derivedStateOf {
                chartConfig.showFps
            }
        }

        var calculationMethodSettingsDialogIsVisible: Boolean by rememberSaveable { mutableStateOf(false) }
        var openSelectionIsOverlappingWaveformsDialog: Boolean by rememberSaveable { mutableStateOf(false) }
        // Holds the pending selection while the overlap dialog is open. It is null whenever no
        // dialog decision is pending, and every dialog exit resets it to null.
        var parallelSelectionIndexes: IntRange? by rememberSaveable { mutableStateOf(null) }

        val aiModel by viewModel.segmentationAiModel.collectAsState()
        // Selection limits follow the input length range of the segmentation model
        val idealSelectionZone: MorphologySelectionBounds by remember {
            // Keyed on nothing, so it runs once; it re-derives only when aiModel's state changes.
            // With a model whose min input length is 250 and max 1000, the component width is 500
            // and the max width 2000.
            derivedStateOf {
                MorphologySelectionBounds(
                    idealLowerBorder = 100.0f,
                    componentWidth = aiModel.modelMinInputLength * 2.0f,
                    maxWidth = aiModel.modelMaxInputLength * 2.0f
                )
            }
        }

        MorphologyAnalysisView(
            modifier = Modifier.fillMaxSize(),
            speed = speed,
            gain = gain,
            samplingFrequency = samplingFrequency,
            recordLead = lead,
            analysesIds = analysesIds,
            selectedAnalysisIndex = selectedAnalysisId,
            analysisEditingState = selectedAnalysisEditingState,
            preAnalysisSamplingFrequency = originalSamplingFrequency,
            preAnalysisAnalysisData = analysisData,
            analysisMarkers = analysisMarkers,
            analysisParameters = analysisParameters,
            analysisComplexAxis = analysisComplexAxis,
            chartConfig = chartConfig,
            leads = leads,
            data = data.firstOrNull(),
            scrollToAbsoluteDownsampledIndex = absoluteIndexToScroll,
            waveformScrollState = viewModel.waveformScrollState,
            idealSelectionZone = idealSelectionZone,
            enableFpsCounter = mEnableFPSCounter,
            onSwitchToParallel = {
                viewModel.changeToModule(EcgAnalysisModules.PARALLEL)
            },
            onAutoDetectArtifactsRequest = viewModel::autoDetectArtifacts,
            onAutoDetectNoiseRequest = viewModel::autoDetectNoise,
            onAutoChangeComplexRequest = viewModel::autoChangeComplex,
            onSelectAnalysis = { analysisIndex ->
                viewModel.selectAnalysis(analysisIndex)
                val indexes = viewModel.getAnalysisIndexes(analysisIndex) ?: return@MorphologyAnalysisView
                viewModel.scrollToIndex(indexes.first + (indexes.getSize() / 2))
            },
            onCloseAnalysis = viewModel::closeAnalysis,
            onSaveAnalysis = viewModel::saveAnalysis,
            onShowCalculationMethodSettingsCalculationMethodSettingsRequest = { calculationMethodSettingsDialogIsVisible = true },
            onUpdateNewComplexMarkerIndexRequest = viewModel::updateNewComplexMarkerIndex,
            onShowMarkersForComplexIndexRequest = viewModel::showMarkersForComplexIndex,
            onComputeAnalysisRequest = { absoluteIndexStart, absoluteIndexEnd ->
                val indexes = IntRange(start = absoluteIndexStart, endInclusive = absoluteIndexEnd)
                // More than one complex in the selection asks the user how to proceed
                val areOverlappingComplexes = viewModel.getNumberOfComplexesInSelection(indexes) > 1
                if (areOverlappingComplexes) {
                    // The range is kept in saveable state so the dialog can build the analysis
                    // after the user picks an option. Returning here means no analysis is created
                    // until that choice is made.
                    openSelectionIsOverlappingWaveformsDialog = true
                    // IntRange is saved through rememberSaveable, so it must be storable in the
                    // saved-state bundle, or recreation fails.
                    parallelSelectionIndexes =  indexes
                    return@MorphologyAnalysisView
                }
                viewModel.createMorphologyAnalysis(indexes = indexes, findBiggestComplexes = false)
            },
            onNewSelection = { min, max ->
                val indexes = IntRange(start = min, endInclusive = max)
                viewModel.updateVisibleChartIndexes(indexes)
            },
            onSelectAnalysisFromIndex = { downsampledIndex ->
                if (!viewModel.hasAnalysisToIndex(downsampledIndex)) return@MorphologyAnalysisView
                viewModel.selectAnalysisFromIndex(downsampledIndex)
            },
            onRemoveAnalysisRequest = viewModel::removeAnalysis,
            onUpateAnalysisStartRequest = viewModel::updateAnalysisStart
        )

        // analysisComplexAxis is checked for null here, because the dialog reads its method with
        // !! and would throw on a null axis.
        if (calculationMethodSettingsDialogIsVisible && analysisComplexAxis != null) {
            CalculationMethodSettingsDialogView(
                currentMethod = analysisComplexAxis!!.method,
                onCancelRequest = { calculationMethodSettingsDialogIsVisible = false },
                onSaveRequest = { newCalculationMethod ->
                    viewModel.updateComplexAxisMethod(newCalculationMethod)
                    calculationMethodSettingsDialogIsVisible = false
                }
            )
        }

        // Both flags are checked because the dialog's callbacks use parallelSelectionIndexes!!,
        // which would throw if the dialog showed after the range was cleared.
        if (openSelectionIsOverlappingWaveformsDialog && parallelSelectionIndexes != null) {
            ParallelAnalysisOverlappingComplexDialogView(
                onCancelRequest = {
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
                onContinueWithoutCompensatingRequest = {
                    viewModel.createMorphologyAnalysis(
                        indexes = parallelSelectionIndexes!!,
                        findBiggestComplexes = false
                    )
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
                onContinueCompensatingRequest = {
                    viewModel.createMorphologyAnalysis(
                        indexes = parallelSelectionIndexes!!,
                        findBiggestComplexes = true
                    )
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                }
            )
        }
    }
}
