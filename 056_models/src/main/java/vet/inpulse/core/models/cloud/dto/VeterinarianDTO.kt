/*
 * Defines the serializable, versioned transfer shape of a veterinarian record; V1 supplies the id
 * and sync timestamps SynchronizableDTO requires.
 */
package vet.inpulse.core.models.cloud.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface VeterinarianDTO : SynchronizableDTO {
    val name: String

    /**
     * The serial name tags V1 in polymorphic data, and payloads lacking serverSyncTime or userId
     * decode with their defaults.
     */
    @Serializable
    @SerialName("Veterinarian.V1")
    data class V1(
        override val name: String,
        val registrationType: String?,
        val registrationValue: String?,
        val email: String?,
        val phoneNumbers: String?,
        val signatureUrl: String?,
        override val id: String,
        val deleted: Boolean,
        override val lastModified: Long,
        val extraData: String?,
        override val serverSyncTime: Long = 0L,
        val userId: String? = null,
    ) : VeterinarianDTO
}
