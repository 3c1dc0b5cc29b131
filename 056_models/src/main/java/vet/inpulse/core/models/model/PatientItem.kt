/*
 * A flat patient summary that pairs a patient with an optional owner, species, breed and sync
 * error.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.Uuid

data class PatientItem(
    val id: Uuid,
    val name: String,
    val ownerId: Uuid?,
    val ownerName: String?,
    val species: PatientSpecies?,
    val breed: PatientBreed?,
    val syncError: String?,
    val lastModified: Long?,
)
