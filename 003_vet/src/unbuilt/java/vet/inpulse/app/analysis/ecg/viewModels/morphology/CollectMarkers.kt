/*
 * Pairs the selected lead with the manager's per-lead marker map through combineAndCollect and
 * publishes that lead's markers; getValue throws if the lead is missing.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.update

import vet.inpulse.app.shared.utils.combineAndCollect

internal suspend fun EcgAnalysisMorphologyViewModelImpl.collectMarkers(manager: EcgMorphologyAnalysisManager) {
    manager.selectedLead.combineAndCollect(manager.markers) { lead, markers ->
        analysisMarkers.update { markers.getValue(lead) }
    }
}
