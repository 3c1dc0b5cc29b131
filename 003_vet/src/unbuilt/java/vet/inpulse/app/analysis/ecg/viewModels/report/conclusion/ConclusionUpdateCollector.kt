package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import kotlin.jvm.internal.Ref

/**
 * Coordinates observation of the morphology analysis managers and drives
 * selectedAnalysis + conclusion recalculation on changes.
 *
 * ## Job ownership
 *
 * - `observerAnalysesManagersJob: Ref.ObjectRef<Job?>` — the previous invocation's job is cancelled
 *   before a new one is launched into `thisLaunch`. When `thisLaunch` is cancelled externally, the
 *   `launch` blocks inside it are cancelled too, but the `Job` stored in `observerAnalysesManagersJob`
 *   is not reset — it still refers to the cancelled job.
 * - `thisLaunch: CoroutineScope` — caller-provided scope for launching observer coroutines.
 *
 * Every `manager.complexAxis` emission, including the initial one, calls
 * `viewModel.updateReportConclusionParameters(...)`.
 */
internal class ConclusionUpdateCollector(
    private val viewModel: EcgAnalysisReportConclusionViewModelImpl,
    private val observerAnalysesManagersJob: Ref.ObjectRef<Job?>,
    private val thisLaunch: CoroutineScope,
) {
    suspend operator fun invoke(
        analysisNumber: Int?,
        managers: Map<Int, EcgMorphologyAnalysisManager>,
        parametersTable: List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Favorite>>,
        analyses: List<Int>,
    ) {
        // Select the first analysis by default unless the user already picked one
        if (!viewModel.reportConclusionUserAlreadySelectAnalysis) {
            // An empty analyses list sets the selection to null.
            viewModel.selectedAnalysis.update { analyses.firstOrNull() }
        }

        val currentParamsData = parametersTable.filter { data ->
            data.parameters.any { it.favorite }
        }
        // A lead with no favorite parameters is dropped by the filter above, so it never appears
        // as a key here. If two table entries share the same lead, the later entry replaces the
        // earlier one.
        val currentAnalysesParameters: Map<EcgLead, List<EcgComplexParameterType>> = currentParamsData.associate { data ->
            data.ecgLead to data.parameters.filter { it.favorite }.map { it.type }
        }

        // Cancelling first keeps only one set of observers alive. Without it, each call would add
        // another set of collectors, and every complexAxis emission would trigger duplicate
        // conclusion updates.
        observerAnalysesManagersJob.element?.cancel()
        // Launch onto the caller-provided scope so the observers are cancelled with that job tree.
        observerAnalysesManagersJob.element = thisLaunch.launch {
            // Each manager gets two sibling coroutines under one parent job, so cancelling the
            // stored job stops both observers for every manager. An empty managers map launches
            // only the idle parent.
            managers.forEach { (_, manager) ->
                launch {
                    observeManagerParameters(manager, viewModel, analysisNumber, managers, currentAnalysesParameters)
                }
                launch {
                    // The collector recalculates from the snapshot taken at this call. A
                    // parameters table that changes later has no effect until invoke runs again.
                    manager.complexAxis.collect {
                        viewModel.updateReportConclusionParameters(
                            analysisNumber,
                            managers,
                            currentAnalysesParameters,
                        )
                    }
                }
            }
        }
    }
}
