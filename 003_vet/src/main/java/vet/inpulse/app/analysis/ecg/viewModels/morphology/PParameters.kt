/*
 * Holds the P-wave duration, peak, amplitude and reference for the combiner.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

data class PParameters(
    val duration: Float,
    val peak: Float,
    val amp: Float,
    val ref: Float
)
