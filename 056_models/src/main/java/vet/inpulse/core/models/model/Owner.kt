/*
 * Holds one owner's contact details alongside bookkeeping fields (deletion flag, modification and
 * server sync timestamps, sync error), serialized with kotlinx.serialization.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid
import vet.inpulse.shared.utils.UuidAsStringSerializer

/**
 * The generated serializer writes the Uuid id as a string through UuidAsStringSerializer.
 */
@Serializable
data class Owner(
    val name: String,
    val gender: Gender?,
    val personalRegistration: RegistrationId?,
    val phoneNumbers: List<String>,
    val email: String?,
    val address: String?,

    @Serializable(with = UuidAsStringSerializer::class)
    val id: Uuid,
    val deleted: Boolean,
    val lastModified: Long,
    val serverSyncTime: Long,
    val syncError: String?,
    val extraData: String?,
)
