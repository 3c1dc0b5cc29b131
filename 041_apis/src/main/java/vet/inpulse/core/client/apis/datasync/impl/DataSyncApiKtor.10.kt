package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.http.Url
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.cloud.dto.MonitorEventDTO

// Each call sends a JSON GET request and parses the response body into an ApiResult2.
class DataSyncApiKtor(
    private val apiV1Url: Url,
) : DataSyncApi {

    /**
     * Passed to orgUrl to pick the API level; only V2 is used here.
     */
    enum class ApiLevel { V1, V2 }

    override suspend fun retrieveMonitorEvent(orgId: String, entityId: String): ApiResult2<MonitorEventDTO, ApiException> {
        // Only this call builds its URL through orgUrl with ApiLevel.V2 and the organization id;
        // the other calls append their paths straight to apiV1Url.
        val requestUrl = orgUrl(orgId, ApiLevel.V2) / "monitor_events/retrieve/$entityId"
        return get<MonitorEventDTO>(requestUrl)
    }

    override suspend fun collectExamInfo(recordId: String): ApiResult2<EcgRecordInfoDTO, ApiException> {
        val requestUrl = apiV1Url / "incloud/ecg_record_info/$recordId"
        return get<EcgRecordInfoDTO>(requestUrl)
    }

    override suspend fun chatGetToken(): ApiResult2<String, ApiException> {
        val requestUrl = apiV1Url / "chat/token"
        return get<String>(requestUrl)
    }

}
