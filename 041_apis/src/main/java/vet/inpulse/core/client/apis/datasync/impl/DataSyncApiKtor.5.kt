package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.ApiSyncRequest
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.dto.MonitorEventDTO
import vet.inpulse.core.models.cloud.dto.NibpResultDTO

/**
 * The sync calls for NIBP results and monitor events.
 * Each call builds a JSON POST request to the sync endpoint and parses the response.
 *
 * Members used here and declared elsewhere in the class:
 * val client: HttpClient
 * fun orgUrl(orgId: String, apiLevel: ApiLevel): Url
 */
class DataSyncApiKtor : DataSyncApi {

    enum class ApiLevel {
        V1,
        V2,
    }

    override suspend fun syncNibpResults(
        orgId: String,
        request: ApiSyncRequest<NibpResultDTO>,
    ): ApiResult2<ApiSyncResult<NibpResultDTO>, ApiException> {
        // Sync endpoints are addressed at ApiLevel.V2 under the organisation's URL, with the path
        // segment added by the / operator.
        val url = orgUrl(orgId, ApiLevel.V2) / "nibp_results/sync"

        // The type to parse the response into is inferred from the declared return type, so
        // changing the DTO type there changes what is parsed.
        return callApiParseBody {
            client.post(url) {
                setBody(request)
                contentType(ContentType.Application.Json)
            }
        }
    }

    override suspend fun syncMonitorEvents(
        orgId: String,
        request: ApiSyncRequest<MonitorEventDTO>,
    ): ApiResult2<ApiSyncResult<MonitorEventDTO>, ApiException> {
        // Same V2 level as the NIBP sync; only the path segment differs.
        val url = orgUrl(orgId, ApiLevel.V2) / "monitor_events/sync"

        return callApiParseBody {
            client.post(url) {
                setBody(request)
                contentType(ContentType.Application.Json)
            }
        }
    }
}
