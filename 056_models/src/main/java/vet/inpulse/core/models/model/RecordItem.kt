package vet.inpulse.core.models.model

import kotlin.uuid.Uuid

/**
 * A record entry with its patient, establishment and responsible details.
 *
 * @property recordId UUID of this record.
 * @property refCode Reference code of the record.
 * @property patientId Reference to the patient.
 * @property patientName Patient name.
 * @property ownerName Owner name.
 * @property dateStarted Start date of the record.
 * @property dateEndEpoch End date as epoch value, if any.
 * @property establishmentId Reference to the establishment.
 * @property responsibleId Reference to the responsible person.
 */
data class RecordItem(
    val recordId: Uuid,
    val recordType: RecordType,
    val refCode: String?,
    val patientId: Uuid?,
    val patientName: String?,
    val ownerName: String?,
    val species: PatientSpecies?,
    val breed: PatientBreed?,
    val dateStartedEpoch: Long,
    val dateStarted: String,
    val dateEndEpoch: Long?,

    val establishmentId: Uuid?,
    val establishmentName: String?,
    val responsibleId: Uuid?,
    val responsibleName: String?,

    val dataHash: String?,
    val dataUrl: String?,
    val numReports: Int,
    val syncError: String?,
    val lastModified: Long?,
)
