package vet.inpulse.app.analysis.ecg.viewModels.morphology

// Класс QRSParameters содержит информацию о QRS-комплексе ЭКГ.
data class QRSParameters(
    val duration: Float,
    val q: PeakAndAmpQRS,
    val r: PeakAndAmpQRS,
    val s: PeakAndAmpQRS,
    val ref: Float )

/**
 * Wraps its arguments in a QRSParameters unchanged, in the same order; no validation.
 */
suspend fun qrsParameters(
    duration: Float,
    q: PeakAndAmpQRS,
    r: PeakAndAmpQRS,
    s: PeakAndAmpQRS,
    ref: Float
): QRSParameters {
    return QRSParameters(
        duration,
        q,
        r,
        s,
        ref
    )
}
