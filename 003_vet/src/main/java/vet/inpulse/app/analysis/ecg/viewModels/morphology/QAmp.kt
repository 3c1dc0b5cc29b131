/*
 * Returns peak minus ref, which is negative when peak lies below ref.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

suspend fun qAmp(
    peak: Float,
    ref: Float,
) : Float {
    return peak - ref
}
