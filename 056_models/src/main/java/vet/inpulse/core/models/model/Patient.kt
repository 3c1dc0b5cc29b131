/*
 * Holds one patient record as an immutable serializable data class, pairing profile fields with
 * sync bookkeeping: a deleted flag, two timestamps and error text.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.UuidAsStringSerializer

/**
 * Both Uuid fields go through UuidAsStringSerializer. The deprecated ownerName is still serialized
 * alongside ownerId.
 */
@Serializable
data class Patient(
    val name: String,
    @Deprecated("Use OwnerId instead.")
    val ownerName: String?,
    val gender: Gender?,
    val speciesId: Int?,
    val customSpecies: String?,
    val breedId: Int?,
    val customBreed: String?,
    val birthDate: Long?,
    val weight: Float?,
    @Serializable(with = UuidAsStringSerializer::class)
    val id: Uuid,
    @Serializable(with = UuidAsStringSerializer::class)
    val ownerId: Uuid?,
    val deleted: Boolean,
    val lastModified: Long,
    val serverSyncTime: Long,
    val syncError: String?,
    val extraData: String?,
)
