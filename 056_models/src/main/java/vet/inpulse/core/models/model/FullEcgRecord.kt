/*
 * Groups an ECG record with its optional patient, clinic and veterinarians, all null by default.
 */
package vet.inpulse.core.models.model

public data class FullEcgRecord(
	val record: EcgRecord,
	val patient: FullPatient? = null,
	val clinic: Establishment? = null,
	val responsible: Veterinarian? = null,
	val requestor: Veterinarian? = null,
)
