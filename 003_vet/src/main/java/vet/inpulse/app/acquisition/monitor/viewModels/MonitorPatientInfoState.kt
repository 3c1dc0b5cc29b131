/*
 * Holds the patient and exam details shown on the monitor screen, mostly as display strings. It
 * has a nested patient record and an empty() factory for the state before any data is loaded.
 */
package vet.inpulse.app.acquisition.monitor.viewModels

import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

data class MonitorPatientInfoState(
    val patient: PatientDetails,
    val establishmentName: String?,
    val examDateTime: String,
    val responsibleVetName: String?,
    val surgeonName: String?,
    val auxiliary1Name: String?,
    val auxiliary2Name: String?,
) {

    /**
     * Age and weight are held as strings, so this type does no numeric parsing or unit handling.
     */
    data class PatientDetails(
        val name: String,
        val ownerName: String?,
        val age: String?,
        val weight: String?,
        val species: PatientSpecies?,
        val breed: PatientBreed?,
    )

    companion object {
        /**
         * Every text field starts as an empty string rather than null, even the nullable ones such
         * as ownerName. Only species and breed start as null.
         */
        fun empty() = MonitorPatientInfoState(
            patient = PatientDetails(
                name = "",
                ownerName = "",
                age = "",
                weight = "",
                species = null,
                breed = null,
            ),
            establishmentName = "",
            examDateTime = "",
            responsibleVetName = "",
            surgeonName = "",
            auxiliary1Name = "",
            auxiliary2Name = "",
        )
    }
}
