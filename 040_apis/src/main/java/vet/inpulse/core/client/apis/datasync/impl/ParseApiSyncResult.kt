package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.ApiSyncResult

/**
 * Parses a HTTP response into a single [ApiSyncResult] object. 
 */
internal suspend inline fun <reified T> parseApiSyncResult(response: HttpResponse): ApiSyncResult<T> = response.body()
