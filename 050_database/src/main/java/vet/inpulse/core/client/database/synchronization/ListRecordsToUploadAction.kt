/*
 * Lists this organization's records due for upload, mapping each row into a RecordToUpload and
 * returning any query exception as a failed Result.
 */
package vet.inpulse.core.client.database.synchronization

internal class ListRecordsToUploadAction(
    private val impl: SyncDBConnectorImpl
) {
    operator fun invoke(): Result<List<RecordToUpload>> = try {
        Result.success(
            impl.dbEntities.listRecordsThatShouldBeUploaded(impl.orgId)
                .executeAsList()
                .map {
                    RecordToUpload(it.id, it.refCode, it.recordType, it.lastModified, it.dataUrl)
                }
        )
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}
