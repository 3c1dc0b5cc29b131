/*
 * Holds one patient with optional owner, organization, species and breed fields, the breed and
 * species names in three languages, a sync error text and a last-modified time.
 */
package vet.inpulse.core.client.database

import kotlin.uuid.Uuid

/**
 * As a data class, two items are equal only when all nineteen properties match.
 */
data class PatientEntityItem(
    val patientId: Uuid,
    val patientName: String,
    val ownerId: Uuid?,
    val ownerName: String?,
    val ownerNameFromPatient: String?,
    val orgId: Uuid?,
    val speciesId: Int?,
    val breedId: Int?,
    val customSpecies: String?,
    val customBreed: String?,
    val breedPt: String?,
    val breedEn: String?,
    val breedEs: String?,
    val breedVariants: String?,
    val speciesPt: String?,
    val speciesEn: String?,
    val speciesEs: String?,
    val patientSyncError: String?,
    val patientLastModified: Long,
)
