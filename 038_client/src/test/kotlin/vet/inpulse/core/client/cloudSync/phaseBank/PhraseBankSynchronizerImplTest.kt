/*
 * Tests the phrase bank synchronizer against a mock HTTP engine that plays both object storage and
 * the datasync upload endpoint, with the local copy kept in a temporary folder. Each test writes
 * or omits the local file and builds a synchronizer whose storage holds a given remote text and
 * Last-Modified date. It then runs one synchronization and checks the result, the local file's
 * contents and whether a POST went out. The requests list gathers calls from every synchronizer
 * built in a test, so its last entry is the most recent call.
 */
package vet.inpulse.core.client.cloudSync.phaseBank

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.headersOf
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.buffer
import okio.ByteString.Companion.encodeUtf8
import vet.inpulse.core.client.apis.AccessToken
import vet.inpulse.core.client.apis.AccessTokenRefresher
import vet.inpulse.core.client.apis.datasync.impl.DataSyncApiKtor
import vet.inpulse.core.client.shared.cloud.impl.ClientFileDownloader
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Which copy of a user's phrase bank wins: the local file or the one in object storage. */
class PhraseBankSynchronizerImplTest {

    /**
     * Temporary folder for the local phrase file; tearDown deletes it with everything in it after
     * each test.
     */
    private val folder: Path = Files.createTempDirectory("phrases").toOkioPath()
    private val local = folder / "u1.json"
    /**
     * Method and encoded path of every request the mock engine sees, such as "POST
     * /datasync/api/v1/users/u1/storage/upload_phrases"; tests look for POST entries to tell
     * whether an upload happened.
     */
    private val requests = mutableListOf<String>()

    @AfterTest
    fun tearDown() {
        FileSystem.SYSTEM.deleteRecursively(folder)
    }

    /**
     * Token source for the datasync client: it always reports the token "t1" as current and never
     * yields a refreshed one.
     */
    private val tokens = object : AccessTokenRefresher {
        override suspend fun refreshTokenOrNull(): AccessToken? = null
        override fun currentTokenOrNull() = AccessToken("t1")
    }

    /** Object storage holding [remote] (or nothing), last modified at [lastModified] (RFC 1123). */
    private fun synchronizer(remote: String?, lastModified: String = "Sun, 01 Jan 2090 00:00:00 GMT"): PhraseBankSynchronizerImpl {
        // The ETag is the quoted MD5 hex of the remote text, so a local file with identical text
        // hashes to the same value; HEAD gets an empty body but the same headers as GET.
        val engine = MockEngine { request ->
            requests += "${request.method.value} ${request.url.encodedPath}"
            when {
                // POST is matched first, so the upload endpoint answers even when remote is null
                // and every storage read gets 404.
                request.method == HttpMethod.Post ->
                    respond("""{"url":"http://storage/p","timestamp":1,"hash":"h"}""", HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
                remote == null -> respond("", HttpStatusCode.NotFound)
                else -> respond(
                    if (request.method == HttpMethod.Head) "" else remote, HttpStatusCode.OK,
                    headersOf(HttpHeaders.ETag to listOf("\"${remote.encodeUtf8().md5().hex()}\""), HttpHeaders.LastModified to listOf(lastModified)),
                )
            }
        }
        // One client serves both the datasync API and the file downloader, so every request of
        // either goes through the same mock engine and into requests.
        val client = HttpClient(engine)
        return PhraseBankSynchronizerImpl(
            DataSyncApiKtor(client, tokens, Url("http://127.0.0.1:9/datasync/")),
            ClientFileDownloader(client),
            Url("http://127.0.0.1:9/storage"),
        )
    }

    private fun writeLocal(text: String) = FileSystem.SYSTEM.write(local) { writeUtf8(text) }

    private fun readLocal() = FileSystem.SYSTEM.source(local).buffer().use { it.readUtf8() }

    @Test
    fun aNewerRemoteCopyReplacesTheLocalFileAndIsAnnounced() = runBlocking {
        writeLocal("""{"local":1}""")
        val synchronizer = synchronizer(remote = """{"remote":2}""")
        // Started undispatched, the collector is already waiting on onDownload before
        // synchronization runs, so an emission made during the call is not missed.
        val announced = async(start = CoroutineStart.UNDISPATCHED) { synchronizer.onDownload.first() }

        // The default remote date of 2090 is later than the freshly written local file, and the
        // texts differ, so downloading is the expected outcome.
        assertEquals(PhraseBankSyncResult.Success.Downloaded, synchronizer.synchronizeUserPhraseBank("u1", local))

        announced.await()
        assertEquals("""{"remote":2}""", readLocal())
        assertTrue(requests.none { it.startsWith("POST") }, requests.toString())
    }

    @Test
    fun theSameContentIsLeftAloneAndAnOlderRemoteCopyIsOverwritten() = runBlocking {
        writeLocal("""{"same":1}""")
        // Identical text gives an ETag equal to the local file's MD5, and the expected result is
        // NoChanges with no upload, even though the remote date is newer.
        assertEquals(PhraseBankSyncResult.Success.NoChanges, synchronizer(remote = """{"same":1}""").synchronizeUserPhraseBank("u1", local))
        assertTrue(requests.none { it.startsWith("POST") }, requests.toString())

        writeLocal("""{"edited":2}""")
        // The remote copy is dated 2000, older than the just-edited local file, and the texts
        // differ, so the local copy is expected to go up.
        val result = synchronizer(remote = """{"same":1}""", lastModified = "Sat, 01 Jan 2000 00:00:00 GMT").synchronizeUserPhraseBank("u1", local)

        assertEquals(PhraseBankSyncResult.Success.Uploaded, result)
        // The upload path is the datasync base path followed by the user id "u1".
        assertEquals("POST /datasync/api/v1/users/u1/storage/upload_phrases", requests.last())
        assertEquals("""{"edited":2}""", readLocal())
    }

    @Test
    fun withoutAnyRemoteCopyTheLocalFileIsUploadedAndWithNeitherNothingHappens() = runBlocking {
        // The temporary folder is empty and storage answers 404, so neither side has a copy and
        // nothing is sent.
        assertEquals(PhraseBankSyncResult.Success.NoChanges, synchronizer(remote = null).synchronizeUserPhraseBank("u1", local))
        assertTrue(requests.none { it.startsWith("POST") })

        writeLocal("""{"first":1}""")
        // Now a local file exists while storage still answers 404, so the local copy is expected
        // to be uploaded.
        assertEquals(PhraseBankSyncResult.Success.Uploaded, synchronizer(remote = null).synchronizeUserPhraseBank("u1", local))
        assertTrue(requests.last().startsWith("POST"), requests.toString())
    }
}
