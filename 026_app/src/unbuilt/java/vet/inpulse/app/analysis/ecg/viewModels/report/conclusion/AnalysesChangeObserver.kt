/*
 * Rebuilds the ECG report's per-lead parameter table whenever any analysis manager publishes new
 * parameters. The factory captures a view model, a coroutine scope and a shared job reference, and
 * returns a suspend lambda. Each call of that lambda cancels the previous collection job before
 * starting a new one. As a result, only the most recent selection, lead set and selected
 * parameters feed the table.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter

@Suppress("FunctionName")
internal fun AnalysesChangeObserver(
    viewModel: EcgAnalysisReportConclusionViewModelImpl,
    observerAnalysesManagersJob: Ref.ObjectRef<Job?>,
    scope: CoroutineScope,
): AnalysesChangeObserver = { selectedAnalysis, managers, ecgLeads, analyses, selected ->
    if (!viewModel.reportConclusionUserAlreadySelectParametersTableAnalysis) {
        // Until the user picks an analysis, the table follows the first entry of analyses, or null
        // when the list is empty.
        viewModel.analysesParametersTableSelectedAnalysis
            .update { analyses.getOrNull(0) }
    }

    observerAnalysesManagersJob.element?.cancel()
    observerAnalysesManagersJob.element = scope.launch {
        managers
            .forEach { manager ->
                launch {
                    // An emission from any manager rebuilds the whole table from every manager,
                    // not just the one that emitted.
                    manager.value.parameters.collect {
                        // Analysis 0 stands for the average over all analyses
                        val parametersValues = if (selectedAnalysis == 0) {
                            viewModel.mapToEcgReportParametersAveraged(managers, ecgLeads)
                        } else {
                            val selectedAnalysisManager = managers[selectedAnalysis]
                            // A selected id with no matching manager in the map yields an empty
                            // list, so every lead row is left without values.
                            if (selectedAnalysisManager == null) {
                                emptyList()
                            } else {
                                viewModel.mapToEcgReportParameters(
                                    selectedAnalysisManager,
                                    ecgLeads,
                                ) ?: emptyList()
                            }
                        }

                        // Rows follow the iteration order of ecgLeads, and only Complex parameters
                        // whose lead matches the row are kept.
                        val data = ecgLeads.map { ecgLead ->
                            EcgReportParameterTableData(
                                ecgLead,
                                parametersValues
                                    .filterIsInstance<EcgReportParameter.V1.Complex>()
                                    .filter { it.lead == ecgLead }
                                    .map {
                                        EcgReportParameterTableData.Parameter.Value(
                                            it.parameterType,
                                            it.value,
                                            selected.any { selectedParameter ->
                                                selectedParameter is EcgReportParameter.V1.Complex &&
                                                    selectedParameter.parameterType == it.parameterType &&
                                                    selectedParameter.lead == ecgLead
                                            },
                                        )
                                    },
                            )
                        }
                        // Whichever collector emits last decides the table contents.
                        viewModel.analysesParametersTableData.update { data }
                    }
                }
            }
    }
}

/**
 * The parameters are, in order: selected analysis id, managers keyed by analysis id, leads,
 * analysis ids and the currently selected parameters.
 */
internal typealias AnalysesChangeObserver = suspend (
    Int?,
    Map<Int, EcgMorphologyAnalysisManager>,
    Set<EcgLead>,
    List<Int>,
    List<EcgReportParameter>,
) -> Unit
