/*
 * Passes peak and amp directly to PeakAndAmpQRS and returns the new value.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

suspend fun rPeakAndAmp(
    peak: Float,
    amp: Float,
) : PeakAndAmpQRS {
    return PeakAndAmpQRS(peak, amp)
}
