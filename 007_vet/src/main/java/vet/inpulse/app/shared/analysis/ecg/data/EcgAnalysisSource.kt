package vet.inpulse.app.shared.analysis.ecg.data

/**
 * Code that switches on this enum must handle both values.
 */
internal enum class EcgAnalysisSource {
    ORGANIZATION,
    TELEMEDICINE,
}
