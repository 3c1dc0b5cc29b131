/*
 * Builds the Koin dependency graph for the client. clientKoinModule passes its URLs, folders,
 * locale, version and file system to addClientDefinitions. That function pulls in the API,
 * persistence, acquisition, signal-processing, commons, shared and cloud-sync modules, then
 * registers client singletons on top. Each `get()` inside a definition is resolved only when that
 * singleton is first requested, so every dependency must exist somewhere in the combined graph by
 * then.
 */
package vet.inpulse.core.client

import io.ktor.client.HttpClient
import io.ktor.http.Url
import okio.FileSystem
import okio.Path
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module
import vet.inpulse.core.acquisition.acquisitionKoinModule
import vet.inpulse.core.client.acquisition.persistence.IAcquisitionPersistenceConfigurator
import vet.inpulse.core.client.acquisition.persistence.SignalStoreAcquisitionPersistence
import vet.inpulse.core.client.apis.apiKoinModule
import vet.inpulse.core.client.cloudSync.clientCloudSyncModule
import vet.inpulse.core.client.cloudSync.phaseBank.PhraseBankSynchronizer
import vet.inpulse.core.client.persistence.persistenceKoinModule
import vet.inpulse.core.client.persistence.phraseBank.PhraseBankRepository
import vet.inpulse.core.client.phraseBank.PhraseBankHandler
import vet.inpulse.core.client.phraseBank.PhraseBankHandlerImpl
import vet.inpulse.core.client.shared.sharedKoinModule
import vet.inpulse.core.client.shared.cloud.impl.ClientFileDownloader
import vet.inpulse.core.client.utils.GeolocationService
import vet.inpulse.core.client.utils.IpGeolocation
import vet.inpulse.core.client.utils.UtilityFrequencyIdentifier
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDataBuilder
import vet.inpulse.core.models.report.nibp.NibpReportDataBuilder
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.signalprocessing.signalProcessingKoinModule
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.models.Locale
import vet.inpulse.shared.repository.CacheRepository

/**
 * A single top-level instance, so every module built by clientKoinModule includes this same
 * commons module.
 */
val commonsKoinModule: Module = module {
    addCommonsDefinitions()
}

/**
 * Returns a new module on each call; fileSystem defaults to the real system file system but can be
 * swapped, for example in tests.
 */
fun clientKoinModule(
    datasyncApiUrl: Url,
    pdfGeneratorApiUrl: Url,
    objectStorageBaseUrl: Url,
    incloudUrl: Url,
    databaseFolder: Path?,
    ecgAnalysisFolder: Path,
    recordDataFolder: Path,
    phraseBankFolder: Path,
    locale: Locale,
    appVersion: String,
    fileSystem: FileSystem = FileSystem.SYSTEM,
) = module {
    addClientDefinitions(
        datasyncApiUrl = datasyncApiUrl,
        pdfGeneratorApiUrl = pdfGeneratorApiUrl,
        incloudUrl = incloudUrl,
        databaseFolder = databaseFolder,
        ecgAnalysisFolder = ecgAnalysisFolder,
        recordDataFolder = recordDataFolder,
        phraseBankFolder = phraseBankFolder,
        locale = locale,
        fileSystem = fileSystem,
        appVersion = appVersion,
        objectStorageBaseUrl = objectStorageBaseUrl
    )
}

private fun Module.addClientDefinitions(
    datasyncApiUrl: Url,
    pdfGeneratorApiUrl: Url,
    incloudUrl: Url,
    databaseFolder: Path? = null,
    ecgAnalysisFolder: Path,
    recordDataFolder: Path,
    phraseBankFolder: Path,
    locale: Locale,
    fileSystem: FileSystem,
    objectStorageBaseUrl: Url,
    appVersion: String
) {
    // The same folder paths and fileSystem go to persistence and cloud sync, so both work on the
    // same directories.
    includes(
        apiKoinModule(datasyncApiUrl, pdfGeneratorApiUrl, incloudUrl),
        persistenceKoinModule(
            databaseFolder,
            ecgAnalysisFolder = ecgAnalysisFolder,
            recordDataFolder = recordDataFolder,
            phraseBankFolder = phraseBankFolder,
            fileSystem = fileSystem,
            locale = locale
        ),
        acquisitionKoinModule,
        signalProcessingKoinModule,
        commonsKoinModule,
        sharedKoinModule(objectStorageBaseUrl),
        clientCloudSyncModule(
            ecgAnalysisFolder,
            recordDataFolder,
            phraseBankFolder,
            objectStorageBaseUrl,
            fileSystem
        )
    )

    // An HttpClient must be registered by one of the included modules, or this fails on first
    // resolution.
    single<FileDownloader> { ClientFileDownloader(get<HttpClient>()) }

    // The identifier looks the country up through the IP geolocation API.
    singleOf(::IpGeolocation) bind GeolocationService::class
    // singleOf fills the constructor parameters from the graph, and the bind above lets a
    // GeolocationService parameter resolve to IpGeolocation.
    singleOf(::UtilityFrequencyIdentifier)

    // One instance serves both this type and IAcquisitionPersistenceConfigurator through the bind,
    // so configuring through the interface changes the same object. `db = get()` takes its type
    // from the constructor parameter.
    single<SignalStoreAcquisitionPersistence> {
        SignalStoreAcquisitionPersistence(
            db = get(),
            basePath = recordDataFolder,
            fileSystem = fileSystem,
            appVersion = appVersion,
        )
    } bind IAcquisitionPersistenceConfigurator::class
}

/**
 * These definitions depend on StringsRepository, PhraseBankRepository and PhraseBankSynchronizer,
 * which this module does not declare, so it works only inside the full client graph.
 */
private fun Module.addCommonsDefinitions() {
    single<AnestheticReportDataBuilder> { AnestheticReportDataBuilder(get<StringsRepository>()) }
    single<NibpReportDataBuilder> { NibpReportDataBuilder(get<StringsRepository>()) }
    singleOf(::CacheRepository)
    single<PhraseBankHandler> { PhraseBankHandlerImpl(get<PhraseBankRepository>(), get<PhraseBankSynchronizer>()) }
}
