/*
 * Uploads a record's data file and returns the record paired with its UploadResult, keeping each
 * outcome tied to its record.
 */
package vet.inpulse.core.client.cloudSync.impl

import vet.inpulse.core.client.database.synchronization.RecordToUpload
import vet.inpulse.core.client.database.synchronization.SyncDBConnector

internal suspend fun SyncManagerImpl.uploadRecordWithResult(
    record: RecordToUpload,
    repo: SyncDBConnector
): Pair<RecordToUpload, UploadResult> =
    record to uploadRecordDataFile(record, repo)
