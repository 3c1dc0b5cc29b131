/*
 * Shows one ECG morphology analysis as a Voyager screen. It gets a view model for `analysisId` and
 * the app preferences from Koin, collects their state flows, and passes the values down into
 * `MorphologyAnalysisView`. User actions go back up as view model calls. Local saveable flags
 * drive two dialogs: one that picks the complex-axis calculation method, and one that confirms a
 * new selection spanning several complexes. Chart selections reach the view model either directly
 * or after that confirmation.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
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
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.views.inp_scrollbar.getSize

class EcgAnalysisMorphologyScreen(val analysisId: Uuid) : Screen {

    @Composable
    override fun Content() {
        // `analysisId` is passed as a Koin parameter, so the view model is built for this
        // analysis.
        val viewModel: EcgAnalysisMorphologyViewModel = koinInject { parametersOf(analysisId) }
        val appPreferences = koinInject<AppPreferences>()

        val chartData by viewModel.chartData.collectAsState()
        val recordLeads by viewModel.recordLeads.collectAsState()
        val speed by viewModel.speed.collectAsState()
        val gain by viewModel.gain.collectAsState()
        val chartSamplingFrequency by viewModel.chartSamplingFrequency.collectAsState()
        val selectedLead by viewModel.selectedLead.collectAsState()
        // Kept as a `State` instead of a delegate, so it is read through `.value` when the view is
        // built below.
        val analysisNumbers = viewModel.analysisNumbers.collectAsState()
        val selectedAnalysisNumber by viewModel.selectedAnalysisNumber.collectAsState()
        val managingState by viewModel.managingState.collectAsState()
        val analysisSamplingFrequency by viewModel.analysisSamplingFrequency.collectAsState()
        val analysisChartData by viewModel.analysisChartData.collectAsState()
        val analysisMarkers by viewModel.analysisMarkers.collectAsState()
        val analysisParameters by viewModel.analysisParameters.collectAsState()
        val analysisComplexAxis by viewModel.analysisComplexAxis.collectAsState()
        val scrollToAbsoluteDownsampledIndex by viewModel.scrollToAbsoluteDownsampledIndex.collectAsState()

        val chartConfig by appPreferences.chartConfig.collectAsState()

        // The saveable flags keep the dialogs open across recreation of the composition host.
        var calculationMethodSettingsDialogIsVisible by rememberSaveable { mutableStateOf(false) }
        var openSelectionIsOverlappingWaveformsDialog by rememberSaveable { mutableStateOf(false) }
        // `IntRange` is stored as the list `[first, last]` and rebuilt as `first..last`. For
        // example, `120..480` saves as `[120, 480]`. A null range saves nothing, so it comes back
        // as the initial null.
        var parallelSelectionIndexes by rememberSaveable(
            stateSaver = Saver<IntRange?, List<Int>>({ it?.let { range -> listOf(range.first, range.last) } }, { it[0]..it[1] })
        ) { mutableStateOf<IntRange?>(null) }

        // Only the first element of `chartData` is shown, or null when it is empty. When a chart
        // selection picks an analysis, the view scrolls to its start plus half of `getSize()`. For
        // example, a range starting at 100 with size 100 scrolls to 150, and nothing scrolls when
        // `getAnalysisIndexes` returns null.
        MorphologyAnalysisView(
            modifier = Modifier.fillMaxSize(),
            speed = speed,
            gain = gain,
            chartSamplingFrequency = chartSamplingFrequency,
            selectedLead = selectedLead,
            analysisNumbers = analysisNumbers.value,
            selectedAnalysisNumber = selectedAnalysisNumber,
            managingState = managingState,
            analysisSamplingFrequency = analysisSamplingFrequency,
            analysisChartData = analysisChartData,
            analysisMarkers = analysisMarkers,
            analysisParameters = analysisParameters,
            analysisComplexAxis = analysisComplexAxis,
            chartConfig = chartConfig,
            recordLeads = recordLeads,
            chartData = chartData.firstOrNull(),
            scrollToAbsoluteDownsampledIndex = scrollToAbsoluteDownsampledIndex,
            waveformScrollState = viewModel.waveformScrollState,
            onGoToParallel = { viewModel.changeToModule(EcgAnalysisModules.PARALLEL) },
            onChangeSpeed = viewModel::changeSpeed,
            onChangeGain = viewModel::changeGain,
            onChangeChartSamplingFrequency = viewModel::changeChartSamplingFrequency,
            onSelectAnalysisByChart = { analysisNumber ->
                viewModel.selectAnalysis(analysisNumber)
                val indexes = viewModel.getAnalysisIndexes(analysisNumber)
                if (indexes != null) viewModel.scrollToIndex(indexes.first + (indexes.getSize()/2))
            },
            onSelectLead = viewModel::selectLead,
            onSelectAnalysis = viewModel::selectAnalysisNumber,
            onRequestShowCalculationMethodSettingsDialog = {
                calculationMethodSettingsDialogIsVisible = true
            },
            onMoveMarkerComplete = viewModel::moveMarkers,
            onMoveParametersMarkerComplete = viewModel::moveParameters,
            onSelectionNewAnalysis = { start, end ->
                val vetTimeIndexRange = IntRange(start, end)

                if (viewModel.getNumberOfComplexesInSelection(vetTimeIndexRange) > 1) {
                    // A selection covering more than one complex is not created directly. The
                    // range is held until the user confirms or dismisses the dialog.
                    openSelectionIsOverlappingWaveformsDialog = true
                    // The confirm handler needs this range later, because the selection callback
                    // has already returned.
                    parallelSelectionIndexes = vetTimeIndexRange
                } else {
                    // With zero or one complex in the range, the analysis is created at once as a
                    // non-parallel one.
                    viewModel.createMorphologyAnalysis(vetTimeIndexRange, createParallel = false)
                }
            },
            onUpdateDownsampledCenterIndex = { start, end -> viewModel.updateVisibleChartIndexes(IntRange(start, end)) },
            onRequestSelectionByChart = { vetTimeIndex ->
                if (viewModel.hasAnalysisToIndex(vetTimeIndex)) {
                    // A tap only selects an analysis when one exists at that index. Otherwise it
                    // is ignored.
                    viewModel.selectAnalysisFromIndex(vetTimeIndex)
                }
            },
            onComplexAxisMoved = viewModel::updateComplexAxis,
            onSaveMorphology = viewModel::saveMorphology
        )

        // The dialog also needs `analysisComplexAxis`, because it shows the current method.
        // Choosing a method updates the axis and closes the dialog in one step.
        if (calculationMethodSettingsDialogIsVisible && analysisComplexAxis != null) {
            // The `!!` re-reads the delegated state that was checked non-null in the condition
            // above.
            CalculationMethodSettingsDialogView(
                onDismiss = { calculationMethodSettingsDialogIsVisible = false },
                method = analysisComplexAxis!!.method,
                onMethodSelected = {
                    viewModel.updateComplexAxisMethod(it)
                    calculationMethodSettingsDialogIsVisible = false
                },
            )
        }

        // The flag and the stored range must both be set before the dialog is shown.
        if (openSelectionIsOverlappingWaveformsDialog && parallelSelectionIndexes != null) {
            // Dismiss and confirm both clear the flag and the range, so the next selection starts
            // fresh. Only confirm creates the analysis, and it creates it as a parallel one.
            ParallelAnalysisOverlappingComplexDialogView(
                onDismiss = {
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
                onConfirm = {
                    viewModel.createMorphologyAnalysis(parallelSelectionIndexes!!, createParallel = true)
                    openSelectionIsOverlappingWaveformsDialog = false
                    parallelSelectionIndexes = null
                },
            )
        }
    }
}
