/*
 * Holds text for an ECG record's details, with the patient's details kept in their own nested
 * class. Each class has an empty() factory for a blank initial state. The outer factory builds its
 * patient part by calling the nested empty().
 */
package vet.inpulse.app.shared.analysis.ecg.data.viewstate

import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

data class EcgRecordInfosViewState(
    val patientInfos: PatientInfosViewState,
    val responsibleName: String,
    val establishmentName: String,
    val examDateTime: String,
    val comments: String,
    val drugs: String
) {
    companion object {
        /**
         * Every text field starts blank, and the nested patient state comes from its own factory.
         */
        fun empty() = EcgRecordInfosViewState(
            patientInfos = PatientInfosViewState.empty(),
            responsibleName = "",
            establishmentName = "",
            examDateTime = "",
            comments = "",
            drugs = ""
        )
    }

    /**
     * Patient fields are strings ready for display, except species and breed, which stay typed
     * model values and may be null.
     */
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
            /**
             * Species and breed start as null rather than as a default model value.
             */
            fun empty() = PatientInfosViewState(
                name = "",
                ownerName = "",
                gender = "",
                age = "",
                weight = "",
                species = null,
                breed = null
            )
        }
    }
}
