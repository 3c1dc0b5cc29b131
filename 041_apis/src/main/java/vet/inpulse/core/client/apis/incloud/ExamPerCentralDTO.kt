/*
 * Carries one exam's date, patient, organization, staff and status as a serializable record.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

/**
 * The three nullable names default to null, so decoding tolerates their absence.
 */
@Serializable
data class ExamPerCentralDTO(
    val date: String,
    val patientName: String,
    val organizationId: String,
    val organizationName: String,
    val ownerName: String? = null,
    val responsible: String? = null,
    val cardiologist: String? = null,
    val status: ExamStatusEnum,
)
