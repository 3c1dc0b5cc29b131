/*
 * Six singleton states of an ECG analysis; the sealed interface lets when-expressions over them be
 * exhaustive.
 */
package vet.inpulse.app.analysis.ecg.services

sealed interface EcgAnalysisState {
    data object Idle : EcgAnalysisState
    data object LoadingData : EcgAnalysisState
    data object Filtering : EcgAnalysisState
    data object Processing : EcgAnalysisState
    data object Ready : EcgAnalysisState
    data object Error : EcgAnalysisState
}
