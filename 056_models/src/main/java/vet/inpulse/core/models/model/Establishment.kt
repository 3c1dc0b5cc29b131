/*
 * Serializable record of an establishment, with optional contact details, phone numbers, a deleted
 * flag and sync bookkeeping fields.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid
import vet.inpulse.shared.utils.UuidAsStringSerializer

/**
 * Only the Uuid id names a custom serializer; the other fields use the plugin's default for their
 * types.
 */
@Serializable
data class Establishment(
    val name: String,
    val address: String?,
    val registration: RegistrationId?,
    val legalName: String?,
    val phoneNumbers: List<String>,
    val logoUrl: String?,
    @Serializable(with = UuidAsStringSerializer::class)
    val id: Uuid,
    val deleted: Boolean,
    val lastModified: Long,
    val serverSyncTime: Long,
    val syncError: String?,
    val extraData: String?
)
