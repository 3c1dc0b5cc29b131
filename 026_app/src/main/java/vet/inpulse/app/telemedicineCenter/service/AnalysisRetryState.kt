/*
 * Models an analysis retry as idle, in progress, or counting down seconds to a numbered attempt
 * out of a maximum.
 */
package vet.inpulse.app.telemedicineCenter.service

sealed interface AnalysisRetryState {

    data object Idle : AnalysisRetryState
    data object InProgress : AnalysisRetryState

    data class RetryingIn(
        val secondsLeft: Int,
        val attempt: Int,
        val maxAttempts: Int,
    ) : AnalysisRetryState
}
