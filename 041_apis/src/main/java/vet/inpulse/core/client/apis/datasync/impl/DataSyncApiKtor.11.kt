package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.model.DbVersionType

class DataSyncApiKtor(private val apiV1Url: Url) : DataSyncApi {
	/**
	 * Any thrown failure comes back as a failed Result instead.
	 */
	override suspend fun getServerStaticDataVersions(): Result<Map<DbVersionType, Int>> = runCatching {
		val response = client.request(apiV1Url / "static_data/db_versions") {
			method = HttpMethod.Post
			contentType(ContentType.Application.Json)
		}
		// Non-2xx statuses throw ApiException before decoding, so error bodies are never parsed as
		// a version map.
		if (!response.status.isSuccess()) throw ApiException.fromResponse(response)
		response.body()
	}
}
