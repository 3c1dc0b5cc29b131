/*
 * Converts a row into a NibpRecordEntityView with the same 26-parameter signature as the other
 * NIBP mappers, passing each value straight to its like-named field.
 */
package vet.inpulse.core.client.database

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * The fourteenth parameter is named orgId_ and feeds orgId. That name exists only inside the
 * lambda and does not change how callers pass values. The three String? pressure values sit at
 * positions 5 to 7, so putting their columns in another order would still compile but mix up
 * systolic, mean and diastolic.
 */
internal val SynchronizableQueriesLoadNibpRecordsToBeUploadedFunction: (Uuid, String?,
    String?, String?, String?, String?, String?, Long?, String?, RecordType, Uuid?, Uuid?, Uuid?,
    Uuid?, Long, Long?, String?, Long?, String?, String?, Boolean, Long, Long,
    String?, String?, String?) -> NibpRecordEntityView = { id_, drugsInCourse, comments, conclusion,
    systolicPressureResult, meanPressureResult, diastolicPressureResult, presentedResult,
    extraData, recordType, patientId, establishmentId, responsibleId, orgId_, recordStart,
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
    orgId = orgId_,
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
