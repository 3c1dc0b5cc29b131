/*
 * Serializable root of an ECG export, holding an optional patient, record and technical details,
 * and a list of lead measurements.
 */
package vet.inpulse.app.shared.analysis.ecg.export

import kotlinx.serialization.Serializable

@Serializable
data class EcgExportJson(
    val patient: EcgExportPatient?,
    val record: EcgExportRecord,
    val technical: EcgExportTechnical,
    val measurements: List<EcgExportLeadData>
)
