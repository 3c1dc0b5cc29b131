/*
 * Carries a veterinarian's profile and sync bookkeeping as one immutable serializable value, with
 * both UUID fields encoded as strings.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.UuidAsStringSerializer

/**
 * No property has a default value, so under default kotlinx.serialization settings every key is
 * required when decoding.
 */
@Serializable
data class Veterinarian(
    val name: String,
    val professionalRegistration: RegistrationId?,
    val email: String?,
    val phoneNumbers: List<String>,
    val signatureUrl: String?,
    @Serializable(with = UuidAsStringSerializer::class)
    val id: Uuid,
    val deleted: Boolean,
    val lastModified: Long,
    val serverSyncTime: Long,
    val syncError: String?,
    val extraData: String?,
    @Serializable(with = UuidAsStringSerializer::class)
    val userId: Uuid?
)
