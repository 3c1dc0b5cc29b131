/*
 * Carries the patient and exam details shown with an ECG acquisition, with the patient's own
 * fields nested in PatientDetails.
 */
package vet.inpulse.app.acquisition.ecg.viewModels

import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

data class EcgPatientInfoState(
    val patient: PatientDetails,
    val establishmentName: String?,
    val examDateTime: String,
    val responsibleVetName: String?,
    val requesterName: String?
) {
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
         * Nullable text fields are filled with empty strings, not null, while species and breed
         * stay null, so a reader that checks only for null treats this blank text as present.
         */
        fun empty() = EcgPatientInfoState(
            patient = PatientDetails("", "", "", "", null, null),
            establishmentName = "",
            examDateTime = "",
            responsibleVetName = "",
            requesterName = "",
        )
    }
}
