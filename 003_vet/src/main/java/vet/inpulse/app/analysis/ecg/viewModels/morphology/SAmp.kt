/*
 * Returns peak minus ref; a peak of −0.8 with ref 0.2 gives −1.0.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

suspend fun sAmp(
    peak: Float,
    ref: Float,
) : Float {
    return peak - ref
}
