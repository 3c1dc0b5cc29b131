/*
 * Holds one patient's record together with its species and breed, either of which may be null, and
 * its age and birthdate as ready-made strings.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

data class TelemedicineAnimalInfoItem(
    val patientSpecies: PatientSpecies?,
    val patientBreed: PatientBreed?,
    val patientAge: String,
    val patientBirthdate: String,
    val patientInfo: Patient
)
