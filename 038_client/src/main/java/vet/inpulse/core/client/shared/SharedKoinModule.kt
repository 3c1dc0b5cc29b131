package vet.inpulse.core.client.shared

import io.ktor.client.HttpClient
import io.ktor.http.Url
import okio.FileSystem
import okio.Path
import org.koin.core.module.Module
import org.koin.dsl.module
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.core.client.shared.cloud.impl.ObjectStorageFirmwareGetter
import vet.inpulse.shared.cloud.FileDownloader

/**
 * Cloud services shared by the client's features: firmware releases come from the object storage
 * at [objectStorageUrl] and are cached in [firmwareCacheFolder].
 */
fun sharedKoinModule(
    objectStorageUrl: Url,
    firmwareCacheFolder: Path = FileSystem.SYSTEM_TEMPORARY_DIRECTORY / "inpulse-firmwares",
): Module = module {
    // A single getter per Koin application, so the beta channel choice is shared by every
    // consumer. HttpClient and FileDownloader must be declared in another module of the same
    // application.
    single<FirmwareGetter> {
        ObjectStorageFirmwareGetter(get<HttpClient>(), get<FileDownloader>(), objectStorageUrl, firmwareCacheFolder)
    }
}
