/*
 * Groups patient, establishment, exam time and responsible vet details for Nibp acquisition as
 * immutable values, with a blank default from empty().
 */
package vet.inpulse.app.acquisition.nibp.viewModels

import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

data class NibpPatientInfoState(
    val patient: PatientDetails,
    val establishmentName: String?,
    val examDateTime: String,
    val responsibleVetName: String?
)  {
    data class PatientDetails(
        val name: String,
        val ownerName: String?,
        val age: String?,
        val weight: String?,
        val species: PatientSpecies?,
        val breed: PatientBreed?
    )

    companion object {
        /**
         * Every text field, nullable ones included, is set to an empty string; only species and
         * breed are null, so a null check won't detect a missing owner, age or weight.
         */
        fun empty() = NibpPatientInfoState(
            patient = PatientDetails(
                "", "", "",
                "", null, null
            ),
            establishmentName = "",
            examDateTime = "",
            responsibleVetName = ""
        )
    }

}
