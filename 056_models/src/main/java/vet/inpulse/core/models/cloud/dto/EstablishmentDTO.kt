/*
 * Serializable, versioned cloud transfer shape of an establishment; the sealed interface lets
 * kotlinx.serialization pick the concrete version class from its serial name.
 */
package vet.inpulse.core.models.cloud.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface EstablishmentDTO: SynchronizableDTO {
    val name: String

    /**
     * This serial name is the type tag written into serialized data, so renaming it breaks
     * decoding of stored records; serverSyncTime falls back to 0 when input omits it.
     */
    @Serializable
    @SerialName("Establishment.V1")
    data class V1(
        override val name: String,
        val address: String?,
        val registrationType: String?,
        val registrationValue: String?,
        val legalName: String?,
        val phoneNumbers: String?,
        val logoUrl: String?,
        override val id: String,
        val deleted: Boolean,
        override val lastModified: Long,
        val extraData: String?,
        override val serverSyncTime: Long = 0,
    ) : EstablishmentDTO
}
