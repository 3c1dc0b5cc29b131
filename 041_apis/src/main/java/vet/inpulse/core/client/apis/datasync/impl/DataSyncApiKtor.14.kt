package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.model.DrugCombination

class DataSyncApiKtor(
    private val apiV1Url: Url
) : DataSyncApi {

    // Non-success responses are turned into an ApiException; every failure ends up in the Result.
    override suspend fun getAllDrugCombinations(): Result<List<DrugCombination>> = runCatching {
        // Resolved under the v1 base URL passed to the constructor.
        val url = apiV1Url / "static_data/drugs_combinations"

        // Sent as a POST with a JSON content type, though no body is attached.
        val response = client.post(url) {
            contentType(ContentType.Application.Json)
        }
        // Checked first so an error payload is never decoded as a combination list.
        if (!response.status.isSuccess()) throw ApiException.fromResponse(response)
        response.body<List<DrugCombination>>()
    }

}
