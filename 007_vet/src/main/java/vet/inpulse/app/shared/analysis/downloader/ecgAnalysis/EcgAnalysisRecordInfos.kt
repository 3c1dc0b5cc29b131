/*
 * Holds the record, patient, establishment and telemedicine-centre details of an ECG analysis as
 * one immutable value. Only comments, drugs and recordDate are non-null, and species and breed
 * each have both an id and a free-text field.
 */
package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

import vet.inpulse.core.models.model.Gender

/**
 * As a data class, equality, hashing and copy() cover all twenty constructor fields.
 */
data class EcgAnalysisRecordInfos(
    val refCode: String?,
    val comments: String,
    val drugs: String,
    val recordResponsibleName: String?,
    val recordDate: Long,
    val reportRequesterName: String?,
    val patientName: String?,
    val patientOwnerName: String?,
    val patientBirthDate: Long?,
    val patientWeight: Float?,
    val patientSex: Gender?,
    val patientSpeciesId: Int?,
    val patientCustomSpecies: String?,
    val patientBreedId: Int?,
    val patientCustomBreed: String?,
    val establishmentName: String?,
    val establishmentLegalName: String?,
    val establishmentLogoUrl: String?,
    val establishmentAddress: String?,
    val telemedicineCenterLogoUrl: String?,
)
