/*
 * Groups an owner with birthdate, city and state held as plain strings, plus one patient and its
 * species and breed, compared by value as a data class.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import vet.inpulse.core.models.model.Owner
import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

data class TelemedicineOwnerItem(
    val ownerInfo: Owner,
    val ownerBirthdate: String,
    val ownerCity: String,
    val ownerState: String,
    val ownerPet: Patient,
    val ownerSpecies: PatientSpecies,
    val ownerBreed: PatientBreed,
)
