/*
 * Defines the serialized form of an ECG record's info as a sealed interface. Its one variant, V1,
 * carries flat establishment, responsible, patient and requestor fields. kotlinx.serialization
 * tags V1 with the name "V1", and every Uuid field passes through UuidAsStringSerializer.
 */
package vet.inpulse.core.models.cloud.dto

import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.UuidAsStringSerializer

@Serializable
sealed interface EcgRecordInfoDTO {
    /**
     * id is the one field every variant exposes, so callers can read it without matching on the
     * version.
     */
    val id: Uuid

    /**
     * Only requestorId and requestorName have null defaults, so input missing them still decodes;
     * every other field must appear, even as null.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        @Serializable(UuidAsStringSerializer::class)
        override val id: Uuid,

        @Serializable(UuidAsStringSerializer::class)
        val organizationId: Uuid,

        val recordStart: Long,


        /**
         *
         * Drugs administered to the patient.
         */
        val drugs: String?,

        /**
         *
         * Comments about the record.
         */
        val comments: String?,

        val refCode: String?,

        val dataUrl: String?,

        @Serializable(UuidAsStringSerializer::class)
        val establishmentId: Uuid?,
        val establishmentName: String?,
        val establishmentLogoUrl: String?,
        val establishmentLegalName: String?,
        val establishmentAddress: String?,

        @Serializable(UuidAsStringSerializer::class)
        val responsibleId: Uuid?,
        val responsibleName: String?,

        @Serializable(UuidAsStringSerializer::class)
        val patientId: Uuid?,
        val patientName: String?,
        val patientGender: Int?,
        val patientSpeciesId: Int?,
        val patientCustomSpecies: String?,
        val patientBreedId: Int?,
        val patientCustomBreed: String?,
        val patientWeight: Float?,
        val patientBirthdate: Long?,
        val patientOwnerName: String?,

        val recordMetadata: String?,

        @Serializable(UuidAsStringSerializer::class)
        val requestorId: Uuid? = null,
        val requestorName: String? = null,
    ) : EcgRecordInfoDTO
}
