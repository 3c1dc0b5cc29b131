/*
 * Rebuilds the view model's morphology state each time a new analysis manager is emitted. Every
 * emission first cancels the job started for the previous manager, so observers from only one
 * manager run at a time. A null manager clears the chart data, sampling frequency, markers,
 * parameters and complex axis, and resets the lead to D2. A non-null manager gets a new stored job
 * that sets the sampling frequency and starts four observer coroutines.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexAxis
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters
import vet.inpulse.core.models.model.EcgLead

private class MorphologyManagerCollector(
    private val viewModel: EcgAnalysisMorphologyViewModelImpl,
    private val scope: CoroutineScope,
) : FlowCollector<EcgMorphologyAnalysisManager?> {
    override suspend fun emit(manager: EcgMorphologyAnalysisManager?) {
        viewModel.morphologyAnalysisViewStateJob?.cancel()

        if (manager == null) {
            // No analysis available: reset the view state to its defaults
            viewModel.analysisChartData.update { emptyList() }
            viewModel.analysisSamplingFrequency.update { null }
            viewModel.analysisMarkers.update { null }
            viewModel.analysisParameters.update { null }
            viewModel.analysisComplexAxis.update { null }
            viewModel.selectedLead.update { EcgLead.D2 }
        } else {
            // The four launches below are children of this job, so the cancel on the next emission
            // stops them all together.
            viewModel.morphologyAnalysisViewStateJob = scope.launch {
                viewModel.analysisSamplingFrequency.update { manager.samplingFrequency }

                launch { observeManagerPart2(manager, viewModel) }
                launch { observeManagerPart3(manager, viewModel) }
                launch { observeManagerPart4(manager, viewModel) }
                launch { observeManagerPart5(manager, viewModel) }
            }
        }
    }
}
