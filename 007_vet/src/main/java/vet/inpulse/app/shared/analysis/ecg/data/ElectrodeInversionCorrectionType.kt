/*
 * Lists three electrode pairs, each with a display title, for electrode inversion correction.
 */
package vet.inpulse.app.shared.analysis.ecg.data

enum class ElectrodeInversionCorrectionType(val title: String) {
    RA_LA("RA - LA"),
    RA_LL("RA - LL"),
    LA_LL("LA - LL")
}
