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
import vet.inpulse.core.models.model.Species

class DataSyncApiKtor(
    private val apiV1Url: Url,
) : DataSyncApi {
    override suspend fun getAllSpecies(): Result<List<Species>> = kotlin.runCatching {
        val url = apiV1Url / "static_data/species"
        val response = client.post(url) {
            contentType(ContentType.Application.Json)
        }
        // A non-success status throws here, so runCatching returns a failed Result rather than
        // body() trying to parse an error payload as species.
        if (!response.status.isSuccess()) throw ApiException.fromResponse(response)
        response.body()
    }
}
