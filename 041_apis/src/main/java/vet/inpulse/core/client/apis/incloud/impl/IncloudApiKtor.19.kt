package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.impl.installDefaultPlugins
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudCancelReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudExamDataInfoApiV1DTO
import vet.inpulse.core.client.shared.cloud.kotlinxSerializationJson

/**
 * Ktor implementation of IncloudApi; every endpoint path is resolved under legacyApiUrl.
 */
internal class IncloudApiKtor(
    private val legacyApiUrl: Url,
    ): IncloudApi {

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun getExamInfoFromIncloudV1(recordId: Uuid): ApiResult2<IncloudExamDataInfoApiV1DTO, Unit> =
        callApiParseBody {
            val url = legacyApiUrl / "get_waveforms_from_exam"

            val builder = HttpRequestBuilder().apply {
                this.url.takeFrom(url)
                // Ktor sends the Uuid's string form as the recordId query parameter.
                parameter(key = "recordId", value = recordId)
                method = HttpMethod.Get
            }

            // The executed response is returned to callApiParseBody, which turns it into the
            // ApiResult2.
            HttpStatement(builder, client).execute()
        }

    /**
     *
     * Cancel the report at [url].
     *
     * @param cancelReason cancel reason code
     * @param cancelComment cancel comment
     */
    private suspend fun cancelReport(
        url: Url,
        cancelReason: Int,
        cancelComment: String
    ): ApiResult2<Unit, IncloudCancelReportRequestError> = callApiParseBody {
        val builder = HttpRequestBuilder().apply {
            method = HttpMethod.Post
            this.url.takeFrom(url)
            // The JSON content type lets ContentNegotiation pick the JSON converter to serialize
            // the body.
            contentType(ContentType.Application.Json)
            setBody(CancelRequestDTO(cancelReason = cancelReason, cancelComment = cancelComment))
        }

        HttpStatement(builder, client).execute()
    }

    private fun HttpClientConfig<*>.configureClient(api: IncloudApiKtor) {
        followRedirects = true
        install(HttpTimeout) {
            // Each timeout is 1000 * 30 = 30000 ms, i.e. 30 seconds.
            requestTimeoutMillis = 1000 * 30
            connectTimeoutMillis = 1000 * 30
            socketTimeoutMillis = 1000 * 30
        }
        install(ContentNegotiation) {
            kotlinxSerializationJson()
        }

        installDefaultPlugins("Incloud-API")

        // Ktor calls loadTokens for the first bearer token and refreshTokens after a 401 response.
        install(Auth) {
            bearer {
                refreshTokens { bearerRefreshTokens(api) }
                loadTokens { bearerLoadTokens(api) }
            }
        }
    }
}
