package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.Url
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.model.Drug

class DataSyncApiKtor(val client: HttpClient, private val apiV1Url: Url) : DataSyncApi {
    // Fetches the drug list; any failure, including a non-success status, ends up in the Result.
    override suspend fun getAllDrugs(): Result<List<Drug>> {
        // This local name shadows the property, so the request URL is the v1 base joined with the
        // path by the imported `/` operator.
        val apiV1Url = apiV1Url / "static_data/drugs"
        return try {
            val response = client.request(apiV1Url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
            }
            // Checked before reading the body, so an error response becomes an ApiException
            // instead of being parsed as a drug list.
            if (!response.status.isSuccess()) {
                throw ApiException.fromResponse(response)
            }

            val localVarResponse = response.body<List<Drug>>()
            Result.success(
                localVarResponse,
            )
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

}
