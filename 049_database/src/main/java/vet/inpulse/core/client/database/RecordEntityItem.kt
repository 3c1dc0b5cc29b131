/*
 * Immutable flat value that puts a record's own fields beside nullable fields for its patient,
 * owner, species and breed (with Pt, En and Es names), establishment and responsible person, plus
 * two report counts.
 */
package vet.inpulse.core.client.database

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * Only id, recordType, recordStart, recordLastModified and the two counts are non-null, so any
 * other field may be absent. The generated equals and copy cover every field.
 */
data class RecordEntityItem(
    val id: Uuid,
    val recordType: RecordType,
    val recordStart: Long,
    val recordEnd: Long?,
    val establishmentId: Uuid?,
    val recordOrgId: Uuid?,
    val refCode: String?,
    val dataUrl: String?,
    val dataUploadTimestamp: Long?,
    val dataHash: String?,
    val recordSyncError: String?,
    val recordLastModified: Long,

    // Patient
    val patientId: Uuid?,
    val patientName: String?,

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
    val patientLastModified: Long?,

    val numTelemedReports: Long,
    val numEcgReports: Long,

    val establishmentName: String?,

    val responsibleId: Uuid?,
    val responsibleName: String?,
)
