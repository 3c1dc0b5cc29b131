/*
 * Identifies where an ECG analysis comes from: an organization or telemedicine.
 */
package vet.inpulse.app.shared.analysis.ecg.data

enum class EcgAnalysisSource {
    ORGANIZATION,
    TELEMEDICINE,
}
