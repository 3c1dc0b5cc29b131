/*
 * Maps a row to a NibpRecordEntityView using the same 26 parameter types, in the same order, as
 * SynchronizableQueriesLoadNibpRecordFunction. It copies every value to its like-named field
 * unchanged.
 */
package vet.inpulse.core.client.database

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * Only id, recordType, recordStart, deleted, lastModified and serverLastSyncTime are non-null;
 * every other argument may be null. For example, recordStart at position 15 is Long while
 * recordEnd at 16 is Long?, so a row with no end keeps recordEnd null in the view.
 */
internal val SynchronizableQueriesLoadNibpRecordsFunction: (Uuid, String?, String?,
    String?, String?, String?, String?, Long?, String?, RecordType, Uuid?, Uuid?, Uuid?, Uuid?,
    Long, Long?, String?, Long?, String?, String?, Boolean, Long, Long, String?,
    String?, String?) -> NibpRecordEntityView = { id_, drugsInCourse, comments, conclusion,
    systolicPressureResult, meanPressureResult, diastolicPressureResult, presentedResult,
    extraData, recordType, patientId, establishmentId, responsibleId, orgId, recordStart,
    recordEnd, refCode, dataUploadTimestamp, dataUrl, dataHash, deleted, lastModified,
    serverLastSyncTime, syncError, metadata, recordExtraData ->
  NibpRecordEntityView(
    id = id_,
    drugsInCourse = drugsInCourse,
    comments = comments,
    conclusion = conclusion,
    systolicPressureResult = systolicPressureResult,
    meanPressureResult = meanPressureResult,
    diastolicPressureResult = diastolicPressureResult,
    presentedResult = presentedResult,
    extraData = extraData,
    recordType = recordType,
    patientId = patientId,
    establishmentId = establishmentId,
    responsibleId = responsibleId,
    orgId = orgId,
    recordStart = recordStart,
    recordEnd = recordEnd,
    refCode = refCode,
    dataUploadTimestamp = dataUploadTimestamp,
    dataUrl = dataUrl,
    dataHash = dataHash,
    deleted = deleted,
    lastModified = lastModified,
    serverLastSyncTime = serverLastSyncTime,
    syncError = syncError,
    metadata = metadata,
    recordExtraData = recordExtraData,
  )
}
