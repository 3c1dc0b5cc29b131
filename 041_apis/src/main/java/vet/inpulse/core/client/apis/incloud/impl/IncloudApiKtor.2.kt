package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import kotlinx.serialization.Serializable
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudCardiologistDTO
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.apis.incloud.IncloudUnlockRemoteReportRequestError
import kotlin.uuid.Uuid

// Request body sent when unlocking a telemedicine report request.
@Serializable
private data class UnlockRequestDTO(val unlockReason: String)

/**
 * Each call appends a relative path to apiUrl.
 */
class IncloudApiKtor(
    val client: HttpClient,
    val apiUrl: Url,
) : IncloudApi {

    override suspend fun unlockReportRequest(
        centerId: Uuid,
        reportRequestId: Uuid,
        unlockReason: String
    ): ApiResult2<Unit, IncloudUnlockRemoteReportRequestError> {

        // The result carries no data on success; failures come back as
        // IncloudUnlockRemoteReportRequestError.
        return callApiParseBody {
            val url = apiUrl / "telemedicine_centers/${centerId}/report_requests/${reportRequestId}/unlock"
            client.post(url) {
                // Ktor picks the body serializer from this content type; without it
                // UnlockRequestDTO would not be sent as JSON.
                contentType(ContentType.Application.Json)
                setBody(UnlockRequestDTO(unlockReason))
            }
        }

    }


    override suspend fun getCardiologistsFromTelemedicineCenter(
        centerId: Uuid
    ): ApiResult2<List<IncloudCardiologistDTO>, Unit> {

        return callApiParseBody {
            val url = apiUrl / "telemedicine_centers/${centerId}/cardiologists"
            client.get(url)
        }

    }

    override suspend fun getPendingRecordsToBeReported(): ApiResult2<
            List<IncloudTelemedicineReportRequestDTO>,
            Unit> {

        return callApiParseBody {
            // Unlike the other endpoints, this path has no center id, so results are not scoped to
            // a center by the URL.
            val url = apiUrl / "telemedicine_centers/report_requests/pending"
            client.get(url)
        }
    }

}
