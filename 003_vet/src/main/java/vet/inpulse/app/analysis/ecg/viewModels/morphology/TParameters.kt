package vet.inpulse.app.analysis.ecg.viewModels.morphology

// Класс TParameters содержит информацию о T-зубце ЭКГ.
data class TParameters(
    val duration: Float,
    val peak: Float,
    val amp: Float,
    val ref: Float )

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
