package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.Url
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.impl.installDefaultPlugins
import vet.inpulse.core.client.shared.cloud.kotlinxSerializationJson

class DataSyncApiKtor(
    private val tokenReceiver: HealthCloudRefreshTokenReceiver,
    httpClient: HttpClient,
) : DataSyncApi {
    enum class ApiLevel {
        V1,
        V2,
    }

    fun orgUrl(
        orgId: String,
        apiLevel: ApiLevel = ApiLevel.V1,
    ): Url = apiUrl(apiLevel) / ("orgs/$orgId")

    /**
     * Always built at V1, whatever ApiLevel callers use elsewhere.
     */
    fun telemedicineUrl(centerId: Uuid): Url = apiUrl(ApiLevel.V1) / ("telemedicine_centers/$centerId")

    @OptIn(ExperimentalUuidApi::class)
    private fun ecgReportPath(
        recordId: Uuid,
        reportId: Uuid,
    ) = "storage/records/$recordId/ecg_reports/$reportId"

    /**
     * config builds a separate client, so these plugins leave the injected httpClient unchanged.
     */
    private val client =
        httpClient.config {
            // Redirects are returned to the caller as-is rather than followed, so a 3xx response
            // is never silently re-sent elsewhere.
            followRedirects = false
            install(HttpTimeout) {
                // 30 seconds each, for the whole request, for connecting, and for any gap between
                // socket reads.
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 30_000
                socketTimeoutMillis = 30_000
            }
            install(ContentNegotiation) {
                kotlinxSerializationJson()
            }

            installDefaultPlugins("Application-API")

            // Bearer tokens are loaded and refreshed through the token receiver
            install(Auth) {
                bearer {
                    refreshTokens { refreshTokensFor(tokenReceiver) }
                    loadTokens { loadTokensFor(tokenReceiver) }
                }
            }
        }
}
