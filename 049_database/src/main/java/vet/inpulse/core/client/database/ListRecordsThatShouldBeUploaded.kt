/*
 * Carries one record as a flat immutable value: its type, optional links, time span, data location
 * and hash, and sync state.
 */
package vet.inpulse.core.client.database

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * Only id, recordType, the timestamps and deleted are non-null, so the other fields need null
 * checks.
 */
data class ListRecordsThatShouldBeUploaded(
    val id: Uuid,
    val recordType: RecordType,
    val patientId: Uuid?,
    val establishmentId: Uuid?,
    val responsibleId: Uuid?,
    val orgId: Uuid?,
    val recordStart: Long,
    val recordEnd: Long,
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
