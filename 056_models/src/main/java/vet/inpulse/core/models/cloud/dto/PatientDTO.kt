/*
 * Describes a patient as a versioned, serializable sync record, where the sealed interface lets
 * kotlinx.serialization choose the concrete version from a type discriminator.
 */
package vet.inpulse.core.models.cloud.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PatientDTO : SynchronizableDTO {
    val name: String

    /**
     * The SerialName string is written as the discriminator, so renaming it stops existing
     * payloads from decoding. A missing serverSyncTime decodes as 0.
     */
    @Serializable
    @SerialName("Patient.V1")
    data class V1(
        override val name: String,
        val ownerName: String?,
        val genderId: Int?,
        val speciesId: Int?,
        val customSpecies: String?,
        val breedId: Int?,
        val customBreed: String?,
        val birthDate: Long?,
        val weight: Float?,
        override val id: String,
        val ownerId: String?,
        val deleted: Boolean,
        override val lastModified: Long,
        val extraData: String?,
        override val serverSyncTime: Long = 0
    ): PatientDTO
}
