package vet.inpulse.core.client.apis.datasync.impl

import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.ApiSyncRequest
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.dto.EcgRecordDTO
import vet.inpulse.core.models.cloud.dto.EcgReportDTO

// ECG record and ECG report sync calls, which post a request body as JSON to an
// org-scoped sync endpoint and parse the response.
// Members used here and declared elsewhere in this class:
//   val client: HttpClient
//   fun orgUrl(orgId: Uuid, apiLevel: ApiLevel): Url
//   fun orgUrl(orgId: String, apiLevel: ApiLevel): Url
class DataSyncApiKtor : DataSyncApi {

    /**
     * API version chosen when building the org URL; both sync calls here use V2.
     */
    enum class ApiLevel {
        V1,
        V2
    }

    /**
     * The String orgId selects the String overload of orgUrl, and the path is appended to that org
     * URL with the div operator.
     */
    override suspend fun syncEcgRecords(
        orgId: String,
        request: ApiSyncRequest<EcgRecordDTO>
    ): ApiResult2<ApiSyncResult<EcgRecordDTO>, ApiException> =
        sync(orgUrl(orgId, ApiLevel.V2) / "ecg_records/sync", request)


    /**
     * Differs from syncEcgRecords only in path segment and DTO type.
     */
    override suspend fun syncEcgReports(
        orgId: String,
        request: ApiSyncRequest<EcgReportDTO>
    ): ApiResult2<ApiSyncResult<EcgReportDTO>, ApiException> =
        sync(orgUrl(orgId, ApiLevel.V2) / "ecg_reports/sync", request)

}
