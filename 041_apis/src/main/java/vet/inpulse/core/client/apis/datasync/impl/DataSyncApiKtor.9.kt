package vet.inpulse.core.client.apis.datasync.impl

import androidx.compose.runtime.internal.StabilityInferred
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.dto.DrugInfusionDTO
import vet.inpulse.core.models.cloud.dto.EcgReportDTO
import vet.inpulse.core.models.cloud.dto.NibpResultDTO

/**
 * Retrieve calls for ECG reports, NIBP results and drug infusions,
 * each fetching one entity with a JSON GET request.
 */
@StabilityInferred(parameters = 0)
class DataSyncApiKtor : DataSyncApi {

    /**
     * Version passed to orgUrl when building the organization base URL; every retrieve call in
     * this class passes V2.
     */
    enum class ApiLevel {
        V1,
        V2
    }

    /**
     * entityId is interpolated as-is into the final path segment, so an id containing a slash
     * would add extra segments to the request path.
     */
    override suspend fun retrieveEcgReport(orgId: String, entityId: String): ApiResult2<EcgReportDTO, ApiException> {
        return get(orgUrl(orgId, ApiLevel.V2) / "ecg_reports/retrieve/$entityId")
    }

    override suspend fun retrieveNibpResult(orgId: String, entityId: String): ApiResult2<NibpResultDTO, ApiException> {
        return get(orgUrl(orgId, ApiLevel.V2) / "nibp_results/retrieve/$entityId")
    }

    override suspend fun retrieveDrugInfusion(
            orgId: String,
            entityId: String
    ): ApiResult2<DrugInfusionDTO, ApiException> {
        return get(orgUrl(orgId, ApiLevel.V2) / "drug_infusions/retrieve/$entityId")
    }

}
