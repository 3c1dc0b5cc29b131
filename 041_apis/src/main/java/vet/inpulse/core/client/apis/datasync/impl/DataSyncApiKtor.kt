package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.authProviders
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType

import vet.inpulse.core.client.apis.AccessTokenRefresher
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.client.shared.utils.apiLogModule
import vet.inpulse.core.models.cloud.ApiSyncRequest
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.dto.EstablishmentDTO
import vet.inpulse.core.models.cloud.dto.OwnerDTO
import vet.inpulse.shared.log.LoggerInterface

class DataSyncApiKtor(
    client: HttpClient,
    internal val tokenRefresher: AccessTokenRefresher,
    rootUrl: Url,
) : DataSyncApi {

    val logger: LoggerInterface = apiLogModule.getLogger(this::class)

    val apiV1Url = rootUrl / "api/v1"
    val apiV2Url = rootUrl / "api/v2"

    fun apiUrl(apiLevel: ApiLevel) = when (apiLevel) {
        ApiLevel.V1 -> apiV1Url
        ApiLevel.V2 -> apiV2Url
    }

    /**
     * This shadows the constructor's client: config returns a new HttpClient built from its
     * configuration plus configureClient, and every request here goes through that copy.
     */
    val client = client
        .config {
            configureClient(this@config)
        }

    override fun clearToken() {
        // singleOrNull yields null when no BearerAuthProvider or more than one is installed, so
        // nothing is cleared then; otherwise the next request has to load tokens again.
        client.authProviders.filterIsInstance<BearerAuthProvider>().singleOrNull()?.clearToken()
    }

    override suspend fun syncEstablishments(
        orgId: String,
        request: ApiSyncRequest<EstablishmentDTO>,
    ): ApiResult2<ApiSyncResult<EstablishmentDTO>, ApiException> {
        val url = orgUrl(orgId = orgId, apiLevel = ApiLevel.V2) / "establishments/sync"
        // The request is only built as a lambda here; callApiParseBody decides when to send it.
        val call: suspend () -> HttpResponse = {
            client.post(url) {
                setBody(request)
                contentType(ContentType.Application.Json)
            }
        }
        return callApiParseBody(call)
    }

    override suspend fun syncOwners(
        orgId: String,
        request: ApiSyncRequest<OwnerDTO>,
    ): ApiResult2<ApiSyncResult<OwnerDTO>, ApiException> {
        val url = orgUrl(orgId = orgId, apiLevel = ApiLevel.V2) / "owners/sync"
        val call: suspend () -> HttpResponse = {
            client.post(url) {
                setBody(request)
                contentType(ContentType.Application.Json)
            }
        }
        return callApiParseBody(call)
    }

    /**
     * Chooses the path prefix in apiUrl; both sync calls use V2.
     */
    enum class ApiLevel {
        V1, V2
    }
}
