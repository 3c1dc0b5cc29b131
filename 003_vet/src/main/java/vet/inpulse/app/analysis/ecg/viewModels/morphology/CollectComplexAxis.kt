/*
 * Copies each complex axis value the manager emits into analysisComplexAxis, suspending while the
 * flow is collected.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.update

internal suspend fun EcgAnalysisMorphologyViewModelImpl.collectComplexAxis(manager: EcgMorphologyAnalysisManager) {
    manager.complexAxis.collect { complexAxis ->
        analysisComplexAxis.update { complexAxis }
    }
}
