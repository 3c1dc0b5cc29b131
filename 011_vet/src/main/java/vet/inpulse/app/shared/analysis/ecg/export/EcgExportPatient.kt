/*
 * Holds patient details for ECG export as a serializable record; every field may be null.
 */
package vet.inpulse.app.shared.analysis.ecg.export

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys.
 */
@Serializable
data class EcgExportPatient(
    val name: String?,
    val ownerName: String?,
    val birthDate: Long?,
    val weight: Float?,
    val sex: String?,
    val species: String?,
    val breed: String?
)
