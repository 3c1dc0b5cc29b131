/*
 * Builds the Koin module for client cloud sync, capturing the folders, object storage URL and file
 * system passed in while resolving APIs, the downloader, database and static data repository from
 * other modules through get(). The phrase bank synchronizer and sync manager are singletons, and
 * the manager resolves that same synchronizer instance.
 */
package vet.inpulse.core.client.cloudSync

import io.ktor.http.Url
import kotlin.uuid.Uuid
import okio.FileSystem
import okio.Path
import org.koin.core.module.Module
import org.koin.dsl.module
import vet.inpulse.core.client.apis.datasync.DataFileUploaderApi
import vet.inpulse.core.client.cloudSync.impl.SyncManagerImpl
import vet.inpulse.core.client.cloudSync.phaseBank.PhraseBankSynchronizer
import vet.inpulse.core.client.cloudSync.phaseBank.PhraseBankSynchronizerImpl
import vet.inpulse.core.client.database.synchronization.SyncDBConnector
import vet.inpulse.core.client.database.synchronization.SyncDBConnectorImpl
import vet.inpulse.shared.cloud.FileDownloader

fun clientCloudSyncModule(
    ecgAnalysisFolder: Path,
    recordDataFolder: Path,
    phraseBankFolder: Path,
    objectStorageUrl: Url,
    fileSystem: FileSystem
): Module = module{
    single<PhraseBankSynchronizer> {
        // Arguments are positional, so their order must match the PhraseBankSynchronizerImpl
        // constructor.
        PhraseBankSynchronizerImpl(
            get<DataFileUploaderApi>(),
            get<FileDownloader>(),
            objectStorageUrl,
            fileSystem
        )
    }
    // The organization id is passed as the first injection parameter
    factory<SyncDBConnector> { (organizationId: Uuid) ->
        SyncDBConnectorImpl(
            database = get(),
            organizationId = organizationId
        )
    }
    // Built lazily on first request, so every dependency resolved with get() must already be
    // declared by then.
    single<SyncManager> {
        SyncManagerImpl(
            staticDataRepo = get(),
            dataSyncApi = get(),
            incloudApi = get(),
            phraseBankSynchronizer = get(),
            fileDownloader = get(),
            ecgAnalysisFolder = ecgAnalysisFolder,
            recordDataFolder = recordDataFolder,
            phraseBankFolder = phraseBankFolder,
            fileSystem = fileSystem
        )
    }

}
