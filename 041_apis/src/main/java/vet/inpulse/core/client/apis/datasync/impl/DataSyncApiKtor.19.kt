package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.takeFrom
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.ApiSyncRequest
import vet.inpulse.core.models.cloud.ApiSyncResult

class DataSyncApiKtor : DataSyncApi {

    /**
     * The org path goes under the API root for apiLevel, which is V1 unless given.
     */
    @OptIn(ExperimentalUuidApi::class)
    fun orgUrl(
        orgId: Uuid,
        apiLevel: ApiLevel = ApiLevel.V1,
    ) = apiUrl(apiLevel) / "orgs/$orgId"

    /**
     * Sync JSON data with the cloud
     *
     * @param request data to upload to the cloud
     */
    private suspend inline fun <reified T> sync(
        url: Url,
        request: ApiSyncRequest<T>,
    ): ApiResult2<ApiSyncResult<T>, ApiException> {
        val call =
            suspend {
                client.request {
                    method = HttpMethod.Post
                    this.url.takeFrom(url)
                    setBody(request)
                    contentType(ContentType.Application.Json)
                    this.method = HttpMethod.Post
                }
            }

        return callApiParseBody(call)
    }

    // Posts as JSON; a non-success status becomes an ApiException inside the Result.
    private suspend inline fun <reified T> post(
        url: Url,
        crossinline op: HttpRequestBuilder.() -> Unit = {},
    ): Result<T> {
        val call =
            suspend {
                client.request {
                    method = HttpMethod.Post
                    this.url.takeFrom(url)
                    op()
                    // Added after op runs, so every call from this helper is sent as JSON.
                    contentType(ContentType.Application.Json)
                    // Set again after op, so the request stays a POST even if op changed the
                    // method.
                    this.method = HttpMethod.Post
                }
            }

        // Network and parsing failures, as well as the thrown ApiException, come back as a failed
        // Result instead of propagating.
        return runCatching {
            val response = call()
            if (response.status.isSuccess()) {
                // T is reified so body<T>() knows the target type at runtime, which is why these
                // helpers are inline.
                response.body<T>()
            } else {
                throw ApiException.fromResponse(response)
            }
        }
    }

    private suspend inline fun <reified T> get(
        url: Url,
        crossinline op: HttpRequestBuilder.() -> Unit = {},
    ): ApiResult2<T, ApiException> {
        val call = suspend { client.get(url) { op() } }

        return callApiParseBody(call)
    }

    enum class ApiLevel { V1, V2 }

}
