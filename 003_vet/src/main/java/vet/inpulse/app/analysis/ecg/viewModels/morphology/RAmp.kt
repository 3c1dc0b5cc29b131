/*
 * Measures peak relative to ref by subtraction, e.g. 2.0 − 0.5 = 1.5.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

suspend fun rAmp(
    peak: Float,
    ref: Float,
) : Float {
    return peak - ref
}
