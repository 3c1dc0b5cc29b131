package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.cloudSync.SyncManager
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.cloudSync.impl.perEntity.FailedSyncElement
import vet.inpulse.core.client.database.synchronization.SyncDBConnector
import vet.inpulse.core.models.repository.StaticDataDBConnector

class SyncManagerImpl internal constructor (
    private val staticDataRepo: StaticDataDBConnector,

    private val dataSyncApi: DataSyncApi,

    private var dispatcher: CoroutineDispatcher,

) : SyncManager, KoinComponent {

    /**
     * Runs on the injected dispatcher, since it reads local versions for every type the server
     * lists.
     */
    private suspend fun getListOfStaticDataToDownload(
        repo: StaticDataDBConnector,
        api: DataSyncApi,
    ) : Result<List<StaticDataVersionComparator>> = withContext(dispatcher) {
           // Only types whose server version is higher than the stored one are downloaded; a type
           // whose local version cannot be read counts as version 0, so it is always fetched.
           api.loadStaticDataVersions().mapCatching { staticDataMetadataList ->
            val listToUpdate = staticDataMetadataList.filter { obj ->
                obj.version > (repo.getStaticDataVersion(obj.type).getOrElse { 0 })
            }
            return@mapCatching listToUpdate.map { obj ->
                StaticDataVersionComparator(
                    type = obj.type,
                    url = obj.url,
                    version = obj.version,
                )
            }
        }
    }

    /**
     * Any error, from the version lookup or from storing a type, is reported with the DATABASE
     * cause.
     */
    internal suspend fun syncStaticData(
    ): SyncStep =
        getListOfStaticDataToDownload(staticDataRepo, dataSyncApi)
            .mapCatching { itemsToUpdate ->
                itemsToUpdate.forEach {
                    // The first failing type aborts the loop through getOrThrow, and the whole
                    // step is reported as Failed even if earlier types were already stored.
                    syncStaticData(
                        type = it.type,
                        serverVersion = it.version,
                    ).getOrThrow()
                }
                // Counts types that were due, which on success equals the number downloaded; an
                // empty list gives a Completed step with zero downloads.
                itemsToUpdate.size
            }
            .fold(
                onSuccess = { itemsUpdated ->
                    SyncStep.Completed(
                        step = SyncStepType.STATIC_DATA,
                        elementsUploaded = 0,
                        elementsDownloaded = itemsUpdated,
                        elementsFailed = emptyList(),
                    )
                },
                onFailure = { exc ->
                    SyncStep.Failed(
                        step = SyncStepType.STATIC_DATA,
                        reason = SyncErrorCause.DATABASE,
                        throwable = exc,
                    )
                }
            )

    /**
     * Extension on CoroutineScope so each upload can be started with async in the caller's scope;
     * a failure to load the pending reports yields Failed, while per-report upload errors only
     * show up in elementsFailed.
     */
    internal suspend fun CoroutineScope.syncEcgAnalysis(repo: SyncDBConnector): SyncStep {
        return repo
            .loadEcgReportsWithAnalysisToBeUploaded()
            .map { reportsToBeUploaded ->
                // Uploads run concurrently; each yields the report id with its upload outcome
                return@map reportsToBeUploaded
                    .map { r ->
                        async {
                            // A failed URL update after a successful upload is reported as a
                            // failure, so the upload is not counted and the report lands in the
                            // failed list.
                            r.id to when (val uploadRes = uploadEcgAnalysisIfRequired(r, repo)) {
                                is UploadResult.Failed -> uploadRes
                                is UploadResult.Success -> repo
                                    .updateEcgReportAnalysisUrl(uploadRes.result.url, r.id)
                                    .fold(
                                        onSuccess = { uploadRes },
                                        onFailure = { UploadResult.Failed(it) },
                                    )

                                UploadResult.UploadNotNeeded -> uploadRes
                            }
                        }
                    }.awaitAll()
            }
            .fold(
                onSuccess = { uploadResults ->
                    val uploaded = uploadResults.fold(
                        0,
                        { acc, uploadRes ->
                            acc + when (uploadRes.second) {
                                // Reports that needed no upload count neither as uploaded nor as
                                // failed.
                                UploadResult.UploadNotNeeded -> 0
                                is UploadResult.Failed -> 0
                                is UploadResult.Success -> 1
                            }
                        })

                    val failures = uploadResults.mapNotNull { element ->
                        when (val failure = element.second) {
                            is UploadResult.Failed -> FailedSyncElement(
                                reportId = element.first.toString(),
                                elementType = "EcgReportAnalysis",
                                errorMessage = failure.error.message ?: "unknown cause",
                            )

                            is UploadResult.Success -> null
                            // Only Failed results become FailedSyncElement entries, keyed by the
                            // report id as text.
                            UploadResult.UploadNotNeeded -> null
                        }
                    }
                    SyncStep.Completed(
                        step = SyncStepType.ECG_REPORT_ANALYSIS,
                        elementsUploaded = uploaded,
                        elementsDownloaded = 0,
                        elementsFailed = failures,
                    )
                },
                onFailure = { throwable ->
                    SyncStep.Failed(
                        step = SyncStepType.ECG_REPORT_ANALYSIS,
                        reason = SyncErrorCause.DATABASE,
                        throwable = throwable
                    )
                },
            )
    }
}
