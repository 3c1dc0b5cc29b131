/*
 * Subtracts ref from peak, so peak 1.5 and ref 0.5 give 1.0.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

suspend fun pAmp(
    peak: Float,
    ref: Float,
) : Float {
    return peak - ref
}
