/*
 * Holds the details shown for a telemedicine report request; only examDateEnd and patientName are
 * required, telemedicineName defaults to empty, and every other field is nullable.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

data class ReportDetailsInfo(
    val telemedicineName: String = "",
    val examDateEnd: String,
    val patientName: String,
    val ownerName: String?,
    val patientSpecies: PatientSpecies?,
    val patientBreed: PatientBreed?,
    val establishmentName: String?,
    val patientBirthdate: String?,
    val patientWeight: Float?,
    val comments: String?,
    val drugsInCourse: String?,
    val requestorName: String?,
    val responsibleName: String?,
)
