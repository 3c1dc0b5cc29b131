/*
 * Describes the reply to a remote report request, ready for kotlinx.serialization: either a
 * Success holding the requested TelemedicineReportRequest or one of eight Error variants. Every
 * error repeats the record and telemedicine center ids, and each variant's @SerialName fixes the
 * discriminator value written for it.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.TelemedicineReportRequest

/**
 * Used only as a namespace; it holds no state.
 */
object IncloudRequestRemoteReportResponse {

    @Serializable
    data class Success(
        val request: TelemedicineReportRequest.Requested,
    )

    @Serializable
    sealed interface Error {
        /**
         * Declared on the interface so callers can read both ids without first matching the
         * variant.
         */
        val recordId: String
        val telemedicineCenterId: String

        /**
         * Renaming a SerialName string stops payloads that carry the old string from decoding into
         * this variant.
         */
        @Serializable
        @SerialName("DeviceNotFound")
        data class DeviceNotFound(
            override val recordId: String,
            override val telemedicineCenterId: String,
        ) : Error

        @Serializable
        @SerialName("RecordNotFound")
        data class RecordNotFound(
            override val recordId: String,
            override val telemedicineCenterId: String,
        ) : Error

        @Serializable
        @SerialName("RecordHasNoPatient")
        data class RecordHasNoPatient(
            override val recordId: String,
            override val telemedicineCenterId: String,
        ) : Error

        @Serializable
        @SerialName("RecordPatientHasNoSpecies")
        data class RecordPatientHasNoSpecies(
            override val recordId: String,
            override val telemedicineCenterId: String,
        ) : Error

        @Serializable
        @SerialName("RecordDataUrlNotFound")
        data class RecordDataUrlNotFound(
            override val recordId: String,
            override val telemedicineCenterId: String,
        ) : Error

        @Serializable
        @SerialName("TelemedicineCenterNotFound")
        data class TelemedicineCenterNotFound(
            override val recordId: String,
            override val telemedicineCenterId: String,
        ) : Error

        @Serializable
        @SerialName("TelemedicineCenterNotPartOfOrganization")
        data class TelemedicineCenterNotPartOfOrganization(
            override val recordId: String,
            override val telemedicineCenterId: String,
        ) : Error

        @Serializable
        @SerialName("AlreadyRequested")
        data class AlreadyRequested(
            override val recordId: String,
            override val telemedicineCenterId: String,
        ) : Error
    }

}
