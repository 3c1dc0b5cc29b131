package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.takeFrom
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.model.Drug

class DataSyncApiKtor internal constructor(
    private val apiV1Url: Url,
    val client: HttpClient
) : DataSyncApi {
    /**
     * Every failure, including the ApiException thrown below and any error decoding the body,
     * comes back as Result.failure instead of being thrown to the caller.
     */
    override suspend fun getAllDrugClassifications(): Result<List<Drug.Classification>> = runCatching {
        val url = apiV1Url / "static_data/drugs_classifications"
        // Sent as a POST with a JSON content type but no request body.
        val response: HttpResponse = client.post {
            this.url.takeFrom(url)
            contentType(ContentType.Application.Json)
        }

        // Non-2xx responses are turned into an ApiException built from the response
        if (!response.status.isSuccess()) {
            throw ApiException.fromResponse(response)
        }

        // Reached only for 2xx responses.
        response.body<List<Drug.Classification>>()
    }

}
