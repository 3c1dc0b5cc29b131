/*
 * Holds one anesthetic record as a single flat, immutable value: nullable clinical fields,
 * followed by general record fields for type, links, timing, upload data and sync state.
 */
package vet.inpulse.core.client.database

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * Only id, recordType, recordStart, deleted, lastModified and serverLastSyncTime are non-null, so
 * these must be known to build an instance. Generated equality compares every field, so two views
 * of the same id differ if any sync field differs.
 */
data class AnestheticRecordEntityView (
    val id: Uuid,
    val anestheticInductionMedication: String?,
    val asaClassification: Int?,
    val auxiliary1Id: Uuid?,
    val auxiliary2Id: Uuid?,
    val cardiacFrequency: Int?,
    val crt: Float?,
    val hoursInFasting: Int?,
    val hydrationLevel: Int?,
    val painScale: Int?,
    val postAnestheticComments: String?,
    val postAnestheticMedication: String?,
    val preEvalDrugs: String?,
    val preEvalExams: String?,
    val preanestheticMedication: String?,
    val procedureDescription: String?,
    val regionalBlock: String?,
    val respiratoryFrequency: Int?,
    val state: Int?,
    val surgeonId: Uuid?,
    val temperature: Float?,
    val ventilation: Int?,
    val extraData: String?,
    val recordType: RecordType,
    val patientId: Uuid?,
    val establishmentId: Uuid?,
    val responsibleId: Uuid?,
    val orgId: Uuid?,
    val recordStart: Long,
    val recordEnd: Long?,
    val refCode: String?,
    val dataUploadTimestamp: Long?,
    val dataUrl: String?,
    val dataHash: String?,
    val deleted: Boolean,
    val lastModified: Long,
    val serverLastSyncTime: Long,
    val syncError: String?,
    val metadata: String?,
    val recordExtraData: String?,
)
