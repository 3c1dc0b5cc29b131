package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.ApiSyncRequest
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.dto.DrugInfusionDTO
import vet.inpulse.core.models.cloud.dto.PatientDTO

// Holds the sync and retrieve calls of the data sync API and the API level enum they use.
// Members used here but declared elsewhere in the class:
//   val client: HttpClient
//   fun orgUrl(orgId: String, apiLevel: ApiLevel): Url
class DataSyncApiKtor : DataSyncApi {
    enum class ApiLevel { V1, V2 }

    override suspend fun syncDrugInfusions(
        orgId: String,
        request: ApiSyncRequest<DrugInfusionDTO>
    ): ApiResult2<ApiSyncResult<DrugInfusionDTO>, ApiException> {
        // Both calls build their paths on the V2 level of the org URL.
        val url = orgUrl(orgId, ApiLevel.V2) / "drug_infusions/sync"

        return callApiParseBody {
            client.post {
                // Inside the builder, `this.url` is the request's URL, while the bare `url` is the
                // local path computed above. takeFrom copies that org path into the request.
                this.url.takeFrom(url)
                // The type argument is recorded with the body, so serialization sees the
                // DrugInfusionDTO element type of the generic request.
                setBody<ApiSyncRequest<DrugInfusionDTO>>(request)

                contentType(ContentType.Application.Json)
            }
        }
    }

    override suspend fun retrievePatient(
        orgId: String,
        entityId: String
    ): ApiResult2<PatientDTO, ApiException> {
        val url = orgUrl(orgId, ApiLevel.V2) / "patients/retrieve/${entityId}"

        return callApiParseBody {
            client.get {
                this.url.takeFrom(url)

                contentType(ContentType.Application.Json)
            }
        }
    }
}
