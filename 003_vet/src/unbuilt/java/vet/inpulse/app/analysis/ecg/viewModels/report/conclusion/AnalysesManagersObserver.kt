/*
 * Keeps the conclusion view model's per-lead parameters table in step with the morphology analysis
 * managers. Each call may set a default selected analysis and cancels the previous observation job
 * held in the shared Ref. It then launches one child coroutine per manager, and each parameter
 * emission rebuilds the whole table from the `selectedAnalysis` argument captured at call time.
 * Callers must pass the same Ref on every call so that the earlier collectors stop.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter

class AnalysesManagersObserver(
    private val viewModel: EcgAnalysisReportConclusionViewModelImpl,
    private val observerAnalysesManagersJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke(
        selectedAnalysis: Int?,
        managers: Map<Int, EcgMorphologyAnalysisManager>,
        ecgLeads: Set<EcgLead>
    ) {
        // The first key of `managers` becomes the default selection; an empty map sets it to null.
        if (!viewModel.reportConclusionUserAlreadySelectParametersTableAnalysis) {
            viewModel.analysesParametersTableSelectedAnalysis.update { managers.keys.firstOrNull() }
        }
        // Cancelling before replacing stops older collectors from writing stale tables that race
        // with the new ones.
        observerAnalysesManagersJob.element?.cancel()
        observerAnalysesManagersJob.element = scope.launch {
            // An emission from any manager recomputes the whole table. For example, with managers
            // 1 and 2 and `selectedAnalysis` 1, an update from manager 2 still rebuilds the table
            // from manager 1.
            managers.forEach { manager ->
                launch {
                    manager.value.parameters.collect {
                        // Analysis 0 stands for the average over all analyses
                        val parametersValues = if (selectedAnalysis?.let { it == 0 } == true) {
                            viewModel.mapToEcgReportParametersAveraged(managers, ecgLeads)
                        } else {
                            // A null selection or a key that is not in the map gives an empty
                            // list, so every lead row ends up with no parameters.
                            managers[selectedAnalysis]?.let { analysisManager ->
                                viewModel.mapToEcgReportParameters(analysisManager, ecgLeads)
                            } ?: emptyList()
                        }
                        // One row is built per lead, keeping only Complex parameters for that
                        // row's lead.
                        ecgLeads.map { lead ->
                            EcgReportParameterTableData(
                                lead = lead,
                                parameters = parametersValues
                                    .filterIsInstance<EcgReportParameter.V1.Complex>()
                                    .filter { it.lead == lead }
                                    .map {
                                        EcgReportParameterTableData.Parameter.Value(
                                            parameterType = it.parameterType,
                                            value = it.value
                                        )
                                    }
                            )
                        }.let { data ->
                            viewModel.analysesParametersTableData.update { data }
                        }
                    }
                }
            }
        }
    }
}
