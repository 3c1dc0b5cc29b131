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
import vet.inpulse.core.models.cloud.dto.AnestheticRecordDTO
import vet.inpulse.core.models.cloud.dto.NibpRecordDTO

/**
 * Each sync call posts the whole request to a per-organisation V2 endpoint and gets back the
 * parsed sync result or an ApiException in ApiResult2.
 */
internal class DataSyncApiKtor : DataSyncApi {
    override suspend fun syncAnestheticRecords(orgId: String, request: ApiSyncRequest<AnestheticRecordDTO>): ApiResult2<ApiSyncResult<AnestheticRecordDTO>, ApiException> {
        val url = orgUrl(orgId, ApiLevel.V2) / "anesthetic_records/sync"
        return callApiParseBody {
            client.post(url) {
                setBody(request)
                // The JSON content type lets Ktor content negotiation choose the JSON serializer
                // for the object given to setBody.
                contentType(ContentType.Application.Json)
            }
        }
    }

    override suspend fun syncNibpRecords(orgId: String, request: ApiSyncRequest<NibpRecordDTO>): ApiResult2<ApiSyncResult<NibpRecordDTO>, ApiException> {
        // Same flow as the anesthetic record sync, with a different path and DTO type.
        val url = orgUrl(orgId, ApiLevel.V2) / "nibp_records/sync"
        return callApiParseBody {
            client.post(url) {
                setBody(request)
                contentType(ContentType.Application.Json)
            }
        }
    }


    // API version used when building organisation URLs
    enum class ApiLevel {
        V1,
        V2
    }
}
