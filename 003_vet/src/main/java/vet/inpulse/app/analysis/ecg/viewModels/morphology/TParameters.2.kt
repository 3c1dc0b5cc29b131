package vet.inpulse.app.analysis.ecg.viewModels.morphology

/**
 * Passes all four values to TParameters unchanged; nothing is derived here.
 */
suspend fun tParameters(
    duration: Float,
    peak: Float,
    amp: Float,
    ref: Float,
): TParameters {
    return TParameters(duration, peak, amp, ref)
}
