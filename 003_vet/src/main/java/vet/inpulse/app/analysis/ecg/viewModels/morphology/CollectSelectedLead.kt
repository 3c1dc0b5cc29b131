/*
 * Mirrors the manager's selected lead into selectedLead, then replaces analysisChartData with that
 * lead's leadsData entry; getValue throws when the lead is absent.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.update

internal suspend fun EcgAnalysisMorphologyViewModelImpl.collectSelectedLead(manager: EcgMorphologyAnalysisManager) {
    manager.selectedLead.collect { lead ->
        selectedLead.update { lead }
        analysisChartData.update { manager.leadsData.getValue(lead).asList() }
    }
}
