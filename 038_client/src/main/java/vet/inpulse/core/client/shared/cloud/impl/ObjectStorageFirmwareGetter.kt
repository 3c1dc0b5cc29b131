/*
 * Fetches firmware release indexes and binaries from an object storage root over HTTP.
 * getLatestFirmwareInfo reads the beta flag at call time and downloads that channel's JSON index.
 * It then keeps only entries for the given hardware byte and returns the highest version. download
 * creates the target's directories and hands the resolved binary URL and a file sink to the
 * FileDownloader, whose flow reports progress. getCachedFirmwareFileOrNull only checks whether the
 * named file exists in the cache folder, so whoever downloads must use that same name for the
 * cache to hit.
 */
package vet.inpulse.core.client.shared.cloud.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.appendPathSegments
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import okio.FileSystem
import okio.Path
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.client.shared.cloud.CloudFirmwareInfo
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.core.client.shared.cloud.kotlinxSerializationJson
import vet.inpulse.shared.cloud.DownloadProgress
import vet.inpulse.shared.cloud.FileDownloader

/**
 * Reads the firmware releases from the object storage: each channel has an index,
 * "firmwares/stable.json" or "firmwares/beta.json", listing every release, and a release's binary
 * lies at its path under the same root. Downloaded binaries are kept in [cacheFolder] under
 * "<hwType>-<version>.bin".
 */
class ObjectStorageFirmwareGetter(
    client: HttpClient,
    private val fileDownloader: FileDownloader,
    private val objectStorageUrl: Url,
    private val cacheFolder: Path,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
) : FirmwareGetter {

    /**
     * config builds a separate client from the one passed in, adding JSON content negotiation so
     * body<List<CloudFirmwareInfo>>() can decode the index.
     */
    private val client = client.config {
        install(ContentNegotiation) {
            kotlinxSerializationJson()
        }
    }

    /**
     * Starts on the stable channel; a change affects only later index lookups, not one already in
     * flight.
     */
    private val useBetaChannel = MutableStateFlow(false)

    override fun getUseBetaChannel(): StateFlow<Boolean> = useBetaChannel

    override fun setUseBetaChannel(useBeta: Boolean) = useBetaChannel.update { useBeta }

    override fun download(info: CloudFirmwareInfo, firmwareFile: Path): Flow<DownloadProgress> {
        // parent is null for a bare file name, in which case no directory is made; the sink below
        // is opened here, when download is called, not when the flow is collected.
        firmwareFile.parent?.let { fileSystem.createDirectories(it) }
        return fileDownloader.downloadWithProgress(objectStorageUrl.resolve(info.path).toString(), fileSystem.sink(firmwareFile))
    }

    /**
     * For example, hwType "X" and version 3 give "X-3.bin"; returns null if that file is absent,
     * and never checks the file's contents.
     */
    override fun getCachedFirmwareFileOrNull(info: CloudFirmwareInfo): Path? =
        cacheFolder.resolve("${info.hwType}-${info.version}.bin").takeIf { fileSystem.exists(it) }

    override suspend fun getLatestFirmwareInfo(hwByte: Byte): CloudFirmwareInfo {
        // The channel is read once, so the request and the error message always name the same
        // channel.
        val channel = if (useBetaChannel.value) "beta" else "stable"
        val response = client.get(objectStorageUrl.resolve("firmwares/$channel.json"))
        // A non-2xx answer is turned into an ApiException before any attempt to decode the body.
        if (!response.status.isSuccess()) {
            throw ApiException.fromResponse(response)
        }
        // An empty index, or one with no entry for this hardware byte, ends in
        // NoSuchElementException; among equal versions the first in the list wins.
        return response.body<List<CloudFirmwareInfo>>()
            .filter { it.hwByte == hwByte }
            .maxByOrNull { it.version }
            ?: throw NoSuchElementException("No firmware release for hardware $hwByte on the $channel channel")
    }

    /**
     * Appends path to this URL's own path instead of replacing it, so the storage root's path
     * prefix is kept.
     */
    private fun Url.resolve(path: String): Url = URLBuilder(this).appendPathSegments(path).build()
}
