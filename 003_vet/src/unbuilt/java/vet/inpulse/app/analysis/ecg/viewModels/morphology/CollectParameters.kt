/*
 * Pairs the selected lead with the manager's per-lead parameter map through combineAndCollect and
 * publishes that lead's parameters; getValue throws if the lead is missing.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.update

import vet.inpulse.app.shared.utils.combineAndCollect

internal suspend fun EcgAnalysisMorphologyViewModelImpl.collectParameters(manager: EcgMorphologyAnalysisManager) {
    manager.selectedLead.combineAndCollect(manager.parameters) { lead, parameters ->
        analysisParameters.update { parameters.getValue(lead) }
    }
}
