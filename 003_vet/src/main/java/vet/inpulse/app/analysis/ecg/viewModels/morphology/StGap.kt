/*
 * Gives the signed offset of peak from ref, e.g. 0.3 − 0.1 = 0.2.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

suspend fun stGap(
    peak: Float,
    ref: Float,
) : Float {
    return peak - ref
}
