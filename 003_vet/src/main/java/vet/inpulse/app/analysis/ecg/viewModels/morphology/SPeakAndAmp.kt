/*
 * Builds a PeakAndAmpQRS from peak and amp, in that argument order.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

suspend fun sPeakAndAmp(
    peak: Float,
    amp: Float,
) : PeakAndAmpQRS {
    return PeakAndAmpQRS(peak, amp)
}
