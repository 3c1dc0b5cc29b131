/*
 * Models a morphology analysis as idle, being created, or finished with the creator's result.
 */
package vet.inpulse.app.analysis.ecg.services

sealed interface EcgMorphologyAnalysisState {

    data object Idle: EcgMorphologyAnalysisState

    data object Creating: EcgMorphologyAnalysisState

    data class Finished(
        val result: MorphologyAnalysisCreatorResult
    ) : EcgMorphologyAnalysisState
}
