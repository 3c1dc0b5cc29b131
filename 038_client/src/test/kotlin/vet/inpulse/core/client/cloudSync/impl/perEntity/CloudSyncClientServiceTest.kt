/*
 * Exercises CloudSyncClientService.clientSyncLogic against an in-memory local store and a scripted
 * sync API. Db marks its constructor rows dirty, and a row stops being dirty once it is saved or
 * given a sync time. loadElementsToBeUploaded therefore offers only rows still waiting for the
 * server. Api answers each syncEntities call with the next scripted round and records the ids
 * sent. Running out of rounds throws IndexOutOfBoundsException, so the number of rounds given also
 * fixes how many sync calls a test allows.
 */
package vet.inpulse.core.client.cloudSync.impl.perEntity

import kotlinx.coroutines.test.runTest
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.cloudSync.impl.SyncErrorCause
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.ServerSyncInfo
import vet.inpulse.core.models.cloud.dto.PatientDTO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class CloudSyncClientServiceTest {

    private fun patient(id: String, name: String, lastModified: Long) = PatientDTO.V1(
        name = name, ownerName = null, genderId = 0, speciesId = null, customSpecies = null, breedId = null,
        customBreed = null, birthDate = null, weight = null, id = id, ownerId = null, deleted = false,
        lastModified = lastModified, extraData = null,
    )

    /** In-memory rows; a row is dirty (to be uploaded) until the server confirms or replaces it. */
    private class Db(vararg dirty: PatientDTO) : CloudSyncLocalPersistence<PatientDTO> {
        // Rows keyed by id; every row given to the constructor starts dirty.
        val rows = dirty.associateBy { it.id }.toMutableMap()
        val dirtyIds = dirty.map { it.id }.toMutableSet()
        val syncTimes = mutableMapOf<String, Long>()
        val errors = mutableMapOf<String, String>()
        val placeholders = mutableSetOf<String>()
        val failingSaves = mutableSetOf<String>()
        // Ids reported as earlier failed downloads, which the service fetches one by one through
        // retrieveEntity.
        var failedDownloads = mutableListOf<String>()

        // Saving an id listed in failingSaves fails with "constraint failed"; a successful save
        // clears the dirty flag, so a downloaded copy is never uploaded again.
        override suspend fun saveElement(dto: PatientDTO): Result<String> {
            if (dto.id in failingSaves) return Result.failure(IllegalStateException("constraint failed"))
            rows[dto.id] = dto
            dirtyIds -= dto.id
            return Result.success(dto.id)
        }
        // A placeholder records only the id and its error and adds no row, so exists stays false
        // for it.
        override suspend fun saveEmptyElement(dto: PatientDTO, error: String): Result<Unit> {
            placeholders += dto.id; errors[dto.id] = error; return Result.success(Unit)
        }
        override suspend fun loadDownloadFailedEntityIds() = Result.success(failedDownloads.toList())
        override suspend fun updateSyncError(id: String, error: String, lastModified: Long): Result<Unit> {
            errors[id] = error; return Result.success(Unit)
        }
        override suspend fun updateSyncTime(id: String, syncTime: Long): Result<Unit> {
            syncTimes[id] = syncTime; dirtyIds -= id; return Result.success(Unit)
        }
        // The last sync info is the highest stored sync time, or null before any row has one.
        override suspend fun loadServerLastSyncInfo() = Result.success(syncTimes.values.maxOrNull()?.let { ServerSyncInfo(it, emptyList()) })
        // Skips ignored ids, then applies the limit; getValue throws if a dirty id has no row.
        override suspend fun loadElementsToBeUploaded(ignoredIds: Collection<String>, limit: Int) =
            Result.success(dirtyIds.filterNot { it in ignoredIds }.map { rows.getValue(it) }.take(limit))
        override suspend fun exists(id: String) = Result.success(id in rows)
    }

    /** Answers each sync round with the next scripted result and records what the client sent. */
    private class Api(vararg rounds: ApiResult2<ApiSyncResult<PatientDTO>, ApiException>) : CloudSyncApi<PatientDTO> {
        val pending = rounds.toMutableList()
        val sent = mutableListOf<List<String>>()
        val remote = mutableMapOf<String, PatientDTO>()
        /**
         * Answers from the remote map, or NotFound for an unknown id.
         */
        override suspend fun retrieveEntity(entityId: String): ApiResult2<PatientDTO, ApiException> =
            remote[entityId]?.let { ApiResult2(success = it) } ?: ApiResult2(error = ApiError.NotFound)
        override suspend fun syncEntities(
            clientList: List<PatientDTO>, clientLastServerSync: ServerSyncInfo?, maxEntities: Int, idsToNotDownload: List<String>,
        ): ApiResult2<ApiSyncResult<PatientDTO>, ApiException> {
            sent += clientList.map { it.id }
            return pending.removeAt(0)
        }
    }

    /**
     * Builds a successful V1 result whose syncTime is always 100.
     */
    private fun round(
        download: List<PatientDTO> = emptyList(),
        synced: List<Pair<String, Long>> = emptyList(),
        rejected: List<String> = emptyList(),
        failed: List<Pair<String, String>> = emptyList(),
    ) = ApiResult2<ApiSyncResult<PatientDTO>, ApiException>(
        success = ApiSyncResult.V1(
            syncTime = 100,
            downloadList = download,
            updateSyncTime = synced.map { (id, time) -> ApiSyncResult.ElementIdAndSyncTime(id, time) },
            rejected = rejected,
            failedToSave = failed.map { (id, error) -> ApiSyncResult.ElementIdAndError(id, error) },
        )
    )

    @Test
    fun uploadsTakeTheServerSyncTimeAndUnsavableDownloadsLeaveAPlaceholder() = runTest {
        // "a" is waiting to upload, and "b" will come down from the server but fail to save
        // locally.
        val db = Db(patient("a", "Rex", 10)).apply { failingSaves += "b" }
        val api = Api(round(download = listOf(patient("b", "Mia", 20)), synced = listOf("a" to 100)))

        val result = CloudSyncClientService<PatientDTO>("patients").clientSyncLogic(db, api)

        val success = assertIs<SyncEntitiesResult.Success>(result)
        // numSent counts "a", confirmed by the server; "b" does not count as downloaded because
        // its save failed, and its failure keeps the name and the save error.
        assertEquals(1, success.numSent)
        assertEquals(0, success.numDownloaded)
        assertEquals(setOf(FailedSyncElement("b", "Mia", "constraint failed")), success.failedElements)
        assertEquals(mapOf("a" to 100L), db.syncTimes)
        assertEquals(setOf("b"), db.placeholders)
    }

    @Test
    fun aRejectedUploadIsReplacedByTheServerCopyAndNotSentAgain() = runTest {
        val db = Db(patient("a", "Rex (local)", 10))
        // Round one sends "a", which the server rejects and replaces with its own copy; saving
        // that copy clears the dirty flag, so round two sends nothing.
        val api = Api(
            round(download = listOf(patient("a", "Rex (server)", 30)), rejected = listOf("a")),
            round(),
        )

        val result = CloudSyncClientService<PatientDTO>("patients").clientSyncLogic(db, api)

        assertIs<SyncEntitiesResult.Success>(result)
        assertEquals(listOf(listOf("a"), emptyList()), api.sent)
        assertEquals("Rex (server)", db.rows.getValue("a").name)
    }

    @Test
    fun elementsTheServerFailedToSaveKeepTheirErrorAndTheSyncGoesOn() = runTest {
        val db = Db(patient("a", "Rex", 10), patient("c", "Tom", 11))
        // "a" fails on the server while "c" syncs, so only "c" counts as sent and "a" keeps the
        // server's error locally.
        val api = Api(round(synced = listOf("c" to 100), failed = listOf("a" to "invalid weight")))

        val result = assertIs<SyncEntitiesResult.Success>(CloudSyncClientService<PatientDTO>().clientSyncLogic(db, api))

        assertEquals(setOf(FailedSyncElement("a", "Rex", "invalid weight")), result.failedElements)
        assertEquals("invalid weight", db.errors["a"])
        assertEquals(1, result.numSent)
    }

    @Test
    fun earlierFailedDownloadsAreRetriedFirstAndANetworkErrorStopsTheSync() = runTest {
        // "d" is an earlier failed download that the remote can serve, and the only scripted round
        // is a network error.
        val db = Db().apply { failedDownloads = mutableListOf("d") }
        val api = Api(ApiResult2(error = ApiError.NetworkError(java.io.IOException("offline"))))
        api.remote["d"] = patient("d", "Bob", 5)

        val result = CloudSyncClientService<PatientDTO>().clientSyncLogic(db, api)

        assertEquals(SyncEntitiesResult.Failed(SyncErrorCause.NETWORK, null), result)
        // "d" was fetched and saved before the failing sync round, so it is kept even though the
        // sync as a whole failed.
        assertEquals("Bob", db.rows.getValue("d").name)
    }
}
