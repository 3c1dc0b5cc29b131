/*
 * Ties one analysis manager's parameters flow to the conclusion view model, so each emission
 * recomputes the conclusion parameters across all managers using a fixed analysis number and
 * favorite parameters. `collectParameters` suspends until the flow completes or its coroutine is
 * cancelled.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead

class ManagerParametersCollector(
    private val manager: Map.Entry<Int, EcgMorphologyAnalysisManager>,
    private val viewModel: EcgAnalysisReportConclusionViewModelImpl,
    private val analysisNumber: Int?,
    private val managers: Map<Int, EcgMorphologyAnalysisManager>,
    private val favoriteParameters: Map<EcgLead, List<EcgComplexParameterType>>
) {

    // Refreshes the conclusion parameters whenever this manager's parameters change
    suspend fun collectParameters() {
        // The emitted value is ignored; only the fact that a change happened is used.
        manager.value.parameters.collect {
            viewModel.updateReportConclusionParameters(
                analysisNumber = analysisNumber,
                managers = managers,
                favoriteParameters = favoriteParameters
            )
        }
    }
}
