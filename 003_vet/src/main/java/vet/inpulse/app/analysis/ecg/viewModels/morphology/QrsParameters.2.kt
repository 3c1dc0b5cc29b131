package vet.inpulse.app.analysis.ecg.viewModels.morphology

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
