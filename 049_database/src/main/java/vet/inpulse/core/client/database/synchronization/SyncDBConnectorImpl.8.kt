package vet.inpulse.core.client.database.synchronization

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import vet.inpulse.core.client.database.EcgReportEntity
import vet.inpulse.core.client.database.LoadTelemedicineReportRequestsWithError
import vet.inpulse.core.client.database.TelemedicineReportRequestEntity

// Synchronization-database calls; each one runs its work on the dispatcher and returns a Result.
@OptIn(ExperimentalUuidApi::class)
internal class SyncDBConnectorImpl(
    val dispatcher: CoroutineDispatcher
) : SyncDBConnector {

    /**
     * The Block helpers are called directly, so they are assumed to be blocking; withContext moves
     * that work off the caller's thread onto the dispatcher.
     */
    override suspend fun updateEcgReportAnalysisUrl(
        analysisUrl: String,
        reportId: Uuid
    ): Result<Unit> = withContext(dispatcher) {
        updateEcgReportAnalysisUrlBlock(analysisUrl, reportId)
    }

    override suspend fun loadEcgReportsWithAnalysisToBeUploaded(): Result<List<EcgReportEntity>> =
        withContext(dispatcher) {
            loadEcgReportsWithAnalysisToBeUploadedBlock()
        }

    /**
     * A null value inside a successful Result is a distinct outcome from a failure, and callers
     * have to handle both.
     */
    override suspend fun loadTelemedicineReportRequestMaxServerSyncTime(): Result<Long?> =
        withContext(dispatcher) {
            loadTelemedicineReportRequestMaxServerSyncTimeBlock()
        }

    override suspend fun saveTelemedicineReportRequest(remoteReport: TelemedicineReportRequestEntity): Result<TelemedicineReportRequestEntity> =
        withContext(dispatcher) {
            saveTelemedicineReportRequestBlock(remoteReport)
        }

    override suspend fun updateTelemedicineReportRequestSyncError(
        entityId: Uuid,
        error: String
    ): Result<Unit> = withContext(dispatcher) {
        // The parameters are passed to the block in the reverse order, error first and then
        // entityId, unlike this method's own signature.
        updateTelemedicineReportRequestSyncErrorBlock(error, entityId)
    }

    override suspend fun loadTelemedicineReportRequestsWithError(): Result<List<LoadTelemedicineReportRequestsWithError>> =
        withContext(dispatcher) {
            loadTelemedicineReportRequestsWithErrorBlock()
        }

    /**
     * Looks up a single request by id, with the result wrapped in a Result.
     */
    override suspend fun loadTelemedicineReportRequest(id: Uuid): Result<TelemedicineReportRequestEntity> =
        withContext(dispatcher) {
            loadTelemedicineReportRequestBlock(id)
        }
}
