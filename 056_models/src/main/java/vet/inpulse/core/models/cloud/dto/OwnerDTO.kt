/*
 * Defines the owner record exchanged with the cloud as versioned serializable data classes. Each
 * version also fills the shared sync contract of id, lastModified and serverSyncTime.
 */
package vet.inpulse.core.models.cloud.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface OwnerDTO : SynchronizableDTO {
    val name: String

    /**
     * This serial name marks V1 in serialized output of the sealed hierarchy, so a decoder can
     * tell which version it holds.
     */
    @Serializable
    @SerialName(value = "Owner.V1")
    data class V1(
        override val name: String,
        val gender: Int?,
        val registrationType: String?,
        val registrationValue: String?,
        val phoneNumbers: String?,
        val email: String?,
        val address: String?,
        override val id: String,
        val deleted: Boolean,
        override val lastModified: Long,
        val extraData: String?,
        override val serverSyncTime: Long = 0,
    ) : OwnerDTO
}
