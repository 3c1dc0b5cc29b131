/*
 * Tests the firmware getter against a mock object storage that serves a JSON index per channel
 * under firmwares/, a single firmware binary, and a JSON 404 error for every other path. The
 * getter reads the index of the selected channel and picks the newest entry for a hardware byte.
 * It then downloads that entry's binary into the cache folder, where a later cache lookup finds
 * it. Every requested path is recorded so the tests can tell which channel index was read.
 */
package vet.inpulse.core.client.shared.cloud.impl

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.headersOf
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.shared.cloud.DownloadProgress

class ObjectStorageFirmwareGetterTest {
    /**
     * Temporary cache folder for downloaded binaries, deleted after each test.
     */
    private val cache = Files.createTempDirectory("firmwares").toOkioPath()
    private val requested = mutableListOf<String>()

    // Stable lists two releases of the INmonitor (0x14) and a newer one of another hardware; beta
    // has no release of the INmonitor, and no index exists for any other channel.
    private val engine = MockEngine { request ->
        requested += request.url.encodedPath
        // Index responses carry a JSON content type; the binary and error responses do not use it.
        val json = ContentType.Application.Json.toString()
        // Routing uses the full encoded path, which includes the /storage prefix taken from
        // objectStorageUrl.
        when (request.url.encodedPath) {
            "/storage/firmwares/stable.json" -> respond(
                """[{"hwType":"INMONITOR_20","hwByte":20,"version":2,"path":"firmwares/inmonitor20-2.bin"},
                   {"hwType":"INMONITOR_20","hwByte":20,"version":4,"path":"firmwares/inmonitor20-4.bin"},
                   {"hwType":"AGILE_V2","hwByte":23,"version":9,"path":"firmwares/agile-9.bin"}]""",
                headers = headersOf(HttpHeaders.ContentType, json),
            )
            "/storage/firmwares/beta.json" -> respond(
                """[{"hwType":"AGILE_V2","hwByte":23,"version":10,"path":"firmwares/agile-10.bin"}]""",
                headers = headersOf(HttpHeaders.ContentType, json),
            )
            "/storage/firmwares/inmonitor20-4.bin" -> respond(ByteArray(1500) { it.toByte() })
            else -> respondError(HttpStatusCode.NotFound, """{"status":404,"message":"No such object"}""")
        }
    }
    /**
     * One client is shared by the getter and its downloader, so index reads and binary downloads
     * both reach the mock engine.
     */
    private val client = HttpClient(engine)
    private val getter = ObjectStorageFirmwareGetter(
        client = client,
        fileDownloader = ClientFileDownloader(client),
        objectStorageUrl = Url("http://127.0.0.1/storage"),
        cacheFolder = cache,
    )

    /**
     * let { } discards the Boolean from deleteRecursively, so the function returns Unit.
     */
    @AfterTest
    fun clean() = cache.toFile().deleteRecursively().let { }

    @Test
    fun theNewestReleaseOfTheDevicesHardwareIsFoundDownloadedAndThenCached() = runBlocking {
        // 0x14 is 20, the hwByte of both INMONITOR_20 entries; of versions 2 and 4 the newest, 4,
        // wins, and AGILE_V2's version 9 is skipped because its hwByte is 23.
        val latest = getter.getLatestFirmwareInfo(0x14)
        assertEquals(4, latest.version)
        assertEquals("firmwares/inmonitor20-4.bin", latest.path)

        // Nothing is cached before the first download.
        assertNull(getter.getCachedFirmwareFileOrNull(latest))
        // The file is named from hwType and version, here "INMONITOR_20-4.bin"; the final check
        // expects the cache lookup to return exactly this path.
        val file = cache / "${latest.hwType}-${latest.version}.bin"
        // The last progress value of the download flow must be Completed.
        assertEquals(DownloadProgress.Completed, getter.download(latest, file).last())
        // The mock served 1500 bytes for this path, and all of them must reach the file.
        assertEquals(1500L, FileSystem.SYSTEM.metadata(file).size)
        assertEquals(file, getter.getCachedFirmwareFileOrNull(latest))
    }

    @Test
    fun aChannelWithoutAReleaseForTheHardwareOrWithoutAnIndexFails() = runBlocking {
        // From here on the getter reads beta.json instead of stable.json.
        getter.setUseBetaChannel(true)
        // Beta lists only hwByte 23, so asking for 20 finds no entry.
        assertFailsWith<NoSuchElementException> { getter.getLatestFirmwareInfo(0x14) }
        // For hwByte 23 the beta index holds version 10, newer than stable's 9.
        assertEquals(10, getter.getLatestFirmwareInfo(23).version)
        assertEquals("/storage/firmwares/beta.json", requested.last())

        // With the base path /other, the index path matches no route and falls to the 404 branch,
        // which surfaces as an ApiException carrying that status.
        val noIndex = ObjectStorageFirmwareGetter(client, ClientFileDownloader(client), Url("http://127.0.0.1/other"), cache)
        val error = assertFailsWith<ApiException> { noIndex.getLatestFirmwareInfo(0x14) }
        assertEquals(404, error.status)
    }
}
