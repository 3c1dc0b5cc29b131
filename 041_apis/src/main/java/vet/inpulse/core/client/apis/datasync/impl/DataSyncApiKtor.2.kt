package vet.inpulse.core.client.apis.datasync.impl

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseResponse
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.ApiSyncRequest
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.dto.PatientDTO
import vet.inpulse.core.models.cloud.dto.VeterinarianDTO

@StabilityInferred(parameters = 0)
class DataSyncApiKtor : DataSyncApi {

    enum class ApiLevel {
        V1,
        V2
    }

    override suspend fun syncPatients(
        orgId: String,
        request: ApiSyncRequest<PatientDTO>
    ): ApiResult2<ApiSyncResult<PatientDTO>, ApiException> {
        // Patient sync uses the organization's V2 base URL, with "patients/sync" appended by div.
        val url = div(orgUrl(orgId, ApiLevel.V2), "patients/sync")
        // The first lambda sends the request. The second reads the body as the sync result, and
        // the third reads it as ApiException.
        return callApiParseResponse(
            {
                client.post(url) {
                    setBody(request)
                    // Ktor serializes the typed request body according to the content type, so the
                    // DTO is sent as JSON.
                    contentType(ContentType.Application.Json)
                }
            },
            { response -> response.body<ApiSyncResult<PatientDTO>>() },
            { response -> response.body<ApiException>() }
        )
    }

    override suspend fun syncVeterinarians(
        orgId: String,
        request: ApiSyncRequest<VeterinarianDTO>
    ): ApiResult2<ApiSyncResult<VeterinarianDTO>, ApiException> {
        // This uses the same V2 organization base as patient sync, with the "veterinarians/sync"
        // path.
        val url = div(orgUrl(orgId, ApiLevel.V2), "veterinarians/sync")
        return callApiParseResponse(
            {
                client.post(url) {
                    setBody(request)
                    contentType(ContentType.Application.Json)
                }
            },
            { response -> response.body<ApiSyncResult<VeterinarianDTO>>() },
            { response -> response.body<ApiException>() }
        )
    }

}
