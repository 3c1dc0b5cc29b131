/*
 * Holds the header details of an ECG record for display, with most values as ready-made strings
 * and the patient details in a nested value type. Each type has an empty() factory for use before
 * real data is available: it fills every text field with an empty string and leaves species and
 * breed null.
 */
package vet.inpulse.app.shared.analysis.ecg.data.viewstate

import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

/**
 * recordDate is the only non-text field here and is kept as a Long, while examDateTime is already
 * a display string.
 */
data class EcgRecordInfosViewState(
    val patientInfos: PatientInfosViewState,
    val responsibleName: String,
    val establishmentName: String,
    val examDateTime: String,
    val comments: String,
    val drugs: String,
    val refCode: String,
    val recordDate: Long,
) {
    data class PatientInfosViewState(
        val name: String,
        val ownerName: String,
        val gender: String,
        val age: String,
        val weight: String,
        val species: PatientSpecies?,
        val breed: PatientBreed?,
    ) {
        companion object {
            fun empty() = PatientInfosViewState(
                name = "",
                ownerName = "",
                gender = "",
                age = "",
                weight = "",
                species = null,
                breed = null,
            )
        }
    }

    companion object {
        /**
         * recordDate is set from nowUtc() when empty() is called, not from a fixed constant, so
         * two empty() results may differ in that field.
         */
        fun empty() = EcgRecordInfosViewState(
            patientInfos = PatientInfosViewState.empty(),
            responsibleName = "",
            establishmentName = "",
            examDateTime = "",
            comments = "",
            drugs = "",
            refCode = "",
            recordDate = nowUtc(),
        )
    }
}
