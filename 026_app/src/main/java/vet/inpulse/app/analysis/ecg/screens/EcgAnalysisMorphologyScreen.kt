/*
 * Shows the ECG morphology screen for one analysis id. It gets its view model from Koin with that
 * id, collects the view model's state flows and the app's chart settings into Compose state, and
 * hands them to MorphologyAnalysisView. User events from the view go back to view-model methods.
 * Two dialogs run on local state: the calculation-method settings, and the overlapping-complex
 * choice. When a selected section spans several complexes, creating the analysis waits until the
 * user picks in that dialog.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import vet.inpulse.app.shared.preferences.AppPreferences

/**
 * The screen keeps only the analysis id; all other state lives in the injected view model or in
 * remembered Compose state.
 */
class EcgAnalysisMorphologyScreen(val analysisId: Uuid) : Screen {

    @Composable
    override fun Content() {

        // The analysis id goes to the view model's Koin definition as a parameter, so the view
        // model works on this analysis.
        val viewModel: EcgAnalysisMorphologyViewModel = koinInject { parametersOf(analysisId) }
        val appPreferences: AppPreferences = koinInject()

        // The chart data is a list, and only its first element reaches the view; an empty list
        // passes null.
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
        // This is a one-shot scroll request; the view reports it through onScrollToIndexPerformed,
        // which calls clearScrollToIndex.
        val absoluteIndexToScroll by viewModel.scrollToAbsoluteDownsampledIndex.collectAsState()
        val chartConfig by appPreferences.chartConfig.collectAsState()

        // This flag uses rememberSaveable, so an open settings dialog survives state restoration;
        // the pending selection below uses plain remember and does not.
        var calculationMethodSettingsDialogIsVisible: Boolean by rememberSaveable { mutableStateOf(false) }
        // Holds the pending selection while the overlap dialog is open; null whenever no dialog
        // decision is pending, and every dialog exit resets it to null.
        var pendingSelectionIndexes: IntRange? by remember { mutableStateOf(null) }

        // Nothing to draw until the view model has picked a lead.
        val selectedLead = lead ?: return

        // Every state value comes from a flow, so the view recomposes whenever the view model
        // emits. The lambdas turn nullable view events into view-model calls and drop the null
        // cases.
        MorphologyAnalysisView(
            modifier = Modifier.fillMaxSize(),
            speed = speed,
            gain = gain,
            chartSamplingFrequency = samplingFrequency,
            selectedLead = selectedLead,
            analysisNumbers = analysesIds,
            selectedAnalysisNumber = selectedAnalysisId,
            managingState = selectedAnalysisEditingState,
            analysisSamplingFrequency = originalSamplingFrequency,
            analysisChartData = analysisData,
            analysisMarkers = analysisMarkers,
            analysisParameters = analysisParameters,
            analysisComplexAxis = analysisComplexAxis,
            chartConfig = chartConfig,
            leadItems = leads,
            chartData = data.firstOrNull(),
            indexToScroll = absoluteIndexToScroll,
            waveformScrollState = viewModel.waveformScrollState,
            goToParallelViewRequest = {
                viewModel.changeToModule(EcgAnalysisModules.PARALLEL)
            },
            onEcgGainChanged = viewModel::updateGain,
            onEcgSpeedChanged = viewModel::updateSpeed,
            onEcgSelectedLeadChanged = viewModel::setSelectedLead,
            onSelectedAnalysisChanged = { analysisNumber ->
                if (analysisNumber != null) {
                    // The analysis is selected before the scroll target is worked out. The
                    // midpoint is first plus half the inclusive length: for indexes 100..109 that
                    // is 100 + 10/2 = 105, and a one-sample range 100..100 scrolls to 100.
                    viewModel.selectAnalysis(analysisNumber)
                    // Centre the chart on the selected analysis.
                    viewModel.getAnalysisIndexes(analysisNumber)?.let { indexes ->
                        viewModel.scrollToIndex(indexes.first + (indexes.last - indexes.first + 1) / 2)
                    }
                }
            },
            onDeleteAnalysisRequest = viewModel::deleteAnalysis,
            onManagingStateChanged = { state ->
                if (state != null) viewModel.updateManagingState(state)
            },
            onCalculationMethodSettingsRequest = { calculationMethodSettingsDialogIsVisible = true },
            onUpdateMorphologyMarker = viewModel::updateMarker,
            onUpdateMorphologyParameter = { parameter, value, leadToUpdate ->
                if (value != null) viewModel.updateParameter(parameter, value, leadToUpdate)
            },
            onSelectSectionForAnalysis = { absoluteIndexStart, absoluteIndexEnd ->
                val indexes = IntRange(start = absoluteIndexStart, endInclusive = absoluteIndexEnd)
                // More than one complex in the selection asks the user how to proceed
                if (viewModel.getNumberOfComplexesInSelection(indexes) > 1) {
                    // No analysis is created here. The non-null range opens the overlap dialog on
                    // the next recomposition, and that dialog decides how to create it.
                    pendingSelectionIndexes = indexes
                } else {
                    // A selection holding zero or one complex creates the analysis at once, with
                    // averaging switched off.
                    viewModel.createMorphologyAnalysis(
                        downSampledAbsoluteIndexes = indexes,
                        isShouldBePromediated = false,
                    )
                }
            },
            onVisibleIndexesChanged = { start, end ->
                if (start != null && end != null) {
                    // Visible bounds are forwarded only when both ends are known, as an inclusive
                    // range.
                    viewModel.updateVisibleChartIndexes(IntRange(start = start, endInclusive = end))
                }
            },
            onSampleIndexClicked = { downsampledIndex ->
                if (downsampledIndex != null && viewModel.hasAnalysisToIndex(downsampledIndex)) {
                    // Clicks on samples with no analysis do nothing, because hasAnalysisToIndex
                    // guards the selection.
                    viewModel.selectAnalysisFromIndex(downsampledIndex)
                }
            },
            onScrollToIndexOnModuleRequest = { index, module ->
                if (module != null) viewModel.scrollToIndexOnModule(index, module)
            },
            onScrollToIndexPerformed = viewModel::clearScrollToIndex,
        )

        // The dialog needs the current axis method, so it waits until an axis is available.
        val complexAxis = analysisComplexAxis
        // If the flag is set while no axis exists, it stays true, and the dialog appears once an
        // axis arrives. Saving updates the method and closes the dialog, and dismissing only
        // closes it.
        if (calculationMethodSettingsDialogIsVisible && complexAxis != null) {
            CalculationMethodSettingsDialogView(
                selectedMethodCalculationMethod = complexAxis.method,
                onDismissRequest = { calculationMethodSettingsDialogIsVisible = false },
                onSaveSelectedCalculationMethodRequest = { newCalculationMethod ->
                    viewModel.updateComplexAxisMethod(newCalculationMethod)
                    calculationMethodSettingsDialogIsVisible = false
                }
            )
        }

        // The state is copied to a local val so that the smart cast holds and each dialog callback
        // captures a fixed non-null range.
        val pendingSelection = pendingSelectionIndexes
        if (pendingSelection != null) {
            // All three exits reset the pending range to null, which closes the dialog. The two
            // confirm actions create the same analysis and differ only in isShouldBePromediated.
            ParallelAnalysisOverlappingComplexDialogView(
                onDismissRequest = { pendingSelectionIndexes = null },
                onConfirmWithoutPromediationRequest = {
                    viewModel.createMorphologyAnalysis(
                        downSampledAbsoluteIndexes = pendingSelection,
                        isShouldBePromediated = false,
                    )
                    pendingSelectionIndexes = null
                },
                onConfirmRequest = {
                    viewModel.createMorphologyAnalysis(
                        downSampledAbsoluteIndexes = pendingSelection,
                        isShouldBePromediated = true,
                    )
                    pendingSelectionIndexes = null
                },
            )
        }
    }
}
