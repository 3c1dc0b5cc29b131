/*
 * Runs DataSyncApiKtor against Ktor's MockEngine, so no socket is opened even though the base URL
 * names 127.0.0.1. Each engine handler asserts on the request the API built: method, path under
 * the "/datasync/" base, bearer header and JSON body. It then returns a canned answer, and the
 * test checks how the API maps it into its result type. Sync calls report server errors as decoded
 * endpoint errors, while getAllBreeds reports them as an ApiException failure.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import vet.inpulse.core.client.apis.AccessToken
import vet.inpulse.core.client.apis.AccessTokenRefresher
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.ApiSyncRequest
import vet.inpulse.core.models.cloud.dto.PatientDTO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.uuid.Uuid

class DataSyncApiKtorTest {

    /**
     * Marks canned bodies as JSON so the client decodes them.
     */
    private val json = headersOf(HttpHeaders.ContentType, "application/json")
    private val org = Uuid.parse("00000000-0000-0000-0000-00000000000a")

    /**
     * Always returns token "t1" and never refreshes, so every request must carry "Bearer t1".
     */
    private val tokens = object : AccessTokenRefresher {
        override suspend fun refreshTokenOrNull(): AccessToken? = null
        override fun currentTokenOrNull(): AccessToken = AccessToken("t1")
    }

    private fun api(engine: MockEngine) = DataSyncApiKtor(HttpClient(engine), tokens, Url("http://127.0.0.1:9/datasync/"))

    private fun patient(id: String) = PatientDTO.V1(
        name = "Rex", ownerName = null, genderId = 0, speciesId = 1, customSpecies = null, breedId = null,
        customBreed = null, birthDate = null, weight = 12f, id = id, ownerId = null, deleted = false,
        lastModified = 10L, extraData = null,
    )

    @Test
    fun patientSyncPostsTheBatchToTheOrganizationsV2Endpoint() = runTest {
        val engine = MockEngine { req ->
            assertEquals(HttpMethod.Post, req.method)
            assertEquals("/datasync/api/v2/orgs/$org/patients/sync", req.url.encodedPath)
            assertEquals("Bearer t1", req.headers[HttpHeaders.Authorization])
            // Casting to TextContent requires the body to be sent as serialized text; any other
            // content type fails the test with ClassCastException.
            val body = Json.parseToJsonElement((req.body as TextContent).text).jsonObject
            assertEquals("V1", body["type"]?.jsonPrimitive?.content)
            assertEquals("p1", body["clientList"]!!.jsonArray.single().jsonObject["id"]!!.jsonPrimitive.content)
            // A V1 sync result with syncTime 42 and every list empty, which the API must accept as
            // success.
            respond(
                """{"type":"V1","syncTime":42,"downloadList":[],"updateSyncTime":[],"rejected":[],"failedToSave":[]}""",
                HttpStatusCode.OK, json,
            )
        }
        val request = ApiSyncRequest.V1<PatientDTO>(listOf(patient("p1")), null, null, 500, emptyList())

        val result = api(engine).syncPatients(org.toString(), request)

        assertTrue(result.isSuccess, result.toString())
    }

    @Test
    fun serverErrorsComeBackAsTheirEndpointErrorAndStatusChecksAsFailures() = runTest {
        // Every request, whatever its path, gets a 500 with a JSON body carrying a message.
        val engine = MockEngine {
            respond("""{"status":500,"message":"database down"}""", HttpStatusCode.InternalServerError, json)
        }
        val api = api(engine)

        // The same 500 comes back through two different shapes: the sync call as an EndpointError
        // holding the decoded message, and getAllBreeds as a Result failure holding an
        // ApiException with the status.
        val sync = api.syncPatients(org.toString(), ApiSyncRequest.V1(emptyList(), null, null, 500, emptyList()))
        val breeds = api.getAllBreeds()

        assertIs<ApiError.EndpointError<*>>(sync.error)
        assertEquals("database down", sync.endpointError?.message)
        val failure = assertIs<ApiException>(breeds.exceptionOrNull())
        assertEquals(500, failure.status)
    }

    @Test
    fun recordDataUploadSendsTheFileWithItsMd5AndEndsCompleted() = runTest {
        val content = "signal bytes"
        val engine = MockEngine { req ->
            assertEquals("/datasync/api/v1/orgs/$org/storage/records/${org}/upload_data", req.url.encodedPath)
            // The body is read as raw bytes and only searched for the file's text and the hex MD5
            // digest, so how those parts are framed is not checked.
            val sent = req.body.toByteArray().decodeToString()
            assertTrue(sent.contains(content), sent)
            assertTrue(sent.contains(content.encodeUtf8().md5().hex()), sent)
            respond("""{"url":"http://storage/r1","timestamp":7,"hash":"h1"}""", HttpStatusCode.OK, json)
        }

        // recordId is the same UUID as orgId, so the expected path repeats it.
        val progress = api(engine).uploadRecordData(
            orgId = org,
            recordId = org,
            source = Buffer().writeUtf8(content),
            size = content.length.toLong(),
            md5 = content.encodeUtf8().md5(),
        ).toList()

        // The progress flow must begin with NotStarted and end with Completed carrying the url,
        // timestamp and hash from the answer.
        assertEquals(UploadProgress.NotStarted, progress.first())
        assertEquals(UploadProgress.Completed("http://storage/r1", 7, "h1"), progress.last())
    }
}
