/*
 * Builds the list of static data types to download: version maps from the server API and the local
 * database are compared per DbVersionType except UNKNOWN, and any exception becomes a failed
 * Result.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlin.collections.listOf
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.models.model.DbVersionType
import vet.inpulse.core.models.repository.StaticDataDBConnector

/**
 * Compares the list of required static data to download. return empty result if the database is up to date
 */
internal suspend fun getListOfStaticDataToDownload(
    api: DataSyncApi,
    connector: StaticDataDBConnector
): Result<List<StaticDataVersionComparator>> {
    try {
        // getOrThrow turns a failed Result into an exception, which the catch below returns as
        // failure.
        val serverStaticData = api.getServerStaticDataVersions().getOrThrow()
        val localStaticData = connector.loadDbVersions().getOrThrow()
        return DbVersionType.entries
            .filter { !listOf(DbVersionType.UNKNOWN).contains(it) }
            .map { dbType ->
                StaticDataVersionComparator(
                    type = dbType,
                    localVersion = localStaticData[dbType] ?: 0,
                    serverVersion = serverStaticData[dbType] ?: 0
                )
            }
            .filter {
                // Absent versions default to 0, so server 3 with no local entry gives 0 < 3 and is
                // kept.
                it.localVersion < it.serverVersion
            }
            .let {
                return Result.success(it)
            }
    } catch (
        @Suppress("TooGenericExceptionCaught") ex: Exception
    ) {
        return Result.failure(ex)
    }
}
