/*
 * Builds one NibpRecordEntityView from the 26 column values of a row. Each argument goes unchanged
 * to the constructor field of the same name, and no conversion, default or check is applied, so a
 * null argument stays null in the view.
 */
package vet.inpulse.core.client.database

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * Arguments are matched by position and the constructor by name, so the parameter order is the
 * only link to the columns. Neighbours of one type can be swapped without a compile error, such as
 * the String? pressure results at positions 5 to 7 or the Uuid? ids at 11 to 14.
 */
internal val SynchronizableQueriesLoadNibpRecordFunction: (Uuid, String?, String?,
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
