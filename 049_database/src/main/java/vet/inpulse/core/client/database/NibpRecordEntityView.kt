/*
 * Holds one flat row that joins a record's pressure results with its shared record fields: owner
 * ids, times, upload data and sync state. It has no logic beyond what a Kotlin data class
 * generates.
 */
package vet.inpulse.core.client.database

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * Whatever builds this must always supply id, recordType, recordStart, deleted, lastModified and
 * serverLastSyncTime; every other field may be null.
 */
data class NibpRecordEntityView(
    val id: Uuid,
    val drugsInCourse: String?,
    val comments: String?,
    val conclusion: String?,
    val systolicPressureResult: String?,
    val meanPressureResult: String?,
    val diastolicPressureResult: String?,
    val presentedResult: Long?,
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
    val recordExtraData: String?
)
