/*
 * Groups a NIBP record with its optional patient, clinic and veterinarian, its result elements
 * (empty by default) and a chosen successful calculator output.
 */
package vet.inpulse.core.models.model

import vet.inpulse.core.models.record_data.NibpCalculatorOutput

public data class FullNibpRecord(
	val record: NibpRecord,
	val patient: FullPatient? = null,
	val clinic: Establishment? = null,
	val responsible: Veterinarian? = null,
	val nibpResults: Collection<NibpResultElement> = emptyList(),
	val chosenMeasurement: NibpCalculatorOutput.Success? = null,
)
