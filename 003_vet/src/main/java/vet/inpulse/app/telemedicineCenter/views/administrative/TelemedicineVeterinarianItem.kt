/*
 * Groups a Veterinarian, an Establishment and an Int examsCount into one data value with
 * structural equality.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.Veterinarian

data class TelemedicineVeterinarianItem(
	val vetInfo: Veterinarian,
	val establishment: Establishment,
	val examsCount: Int
)
