/*
 * Pairs one peak with its amplitude, as read for Q, R and S.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

data class PeakAndAmpQRS(
    val peak: Float,
    val amp: Float,
)
