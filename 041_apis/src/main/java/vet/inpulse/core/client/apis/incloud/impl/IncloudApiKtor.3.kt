package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.apis.incloud.RemoveCardiologistFromTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.ReportRequestStatus

class IncloudApiKtor : IncloudApi {
    override suspend fun getMyFinishedReportRequests(
        since: Long?,
        until: Long?,
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit> {
        return callApiParseBody {
            // Ktor's parameter() skips null values, so a null since or until leaves that bound off
            // the query instead of sending it empty.
            client.get(apiUrl / "telemedicine_centers/report_requests/finished") {
                parameter("since", since)
                parameter("until", until)
            }
        }
    }

    override suspend fun getAllReportRequestsFromTelemedicineCenter(
        centerId: Uuid,
        since: Long?,
        until: Long?,
        cardiologistId: Uuid?,
        requestStatus: List<ReportRequestStatus>?,
        offset: Int,
        limit: Int,
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit> {
        return callApiParseBody {
            client.get(apiUrl / "telemedicine_centers/$centerId/report_requests") {
                // Null filters are left off the query. An empty requestStatus list is not null, so
                // it is still sent, as an empty value.
                parameter("since", since)
                parameter("until", until)
                parameter("cardiologist_id", cardiologistId)
                // Statuses are sent as one comma-separated value
                parameter("request_status", requestStatus?.joinToString(","))
                // offset and limit are non-null Ints, so paging is always sent.
                parameter("offset", offset)
                parameter("limit", limit)
            }
        }
    }

    override suspend fun removeCardiologistFromTelemedicineCenter(
        telemedicineCenterId: Uuid,
        userId: Uuid,
    ): ApiResult2<Unit, RemoveCardiologistFromTelemedicineCenterError> {
        return callApiParseBody {
            client.delete(apiUrl / "telemedicine_centers/$telemedicineCenterId/cardiologists/$userId/remove")
        }
    }
}
