/*
 * Builds and runs a GET request on DataSyncApiKtor's client from a base URL plus caller-supplied
 * tweaks, returning the raw response unread.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.takeFrom

internal suspend fun DataSyncApiKtor.getResponse(url: Url, op: (HttpRequestBuilder) -> Unit): HttpResponse {
  val builder = HttpRequestBuilder()
  builder.url.takeFrom(url)
  op(builder)
  // Set after op runs, so the JSON content type and GET method always win over anything op sets.
  builder.contentType(ContentType.Application.Json)
  builder.method = HttpMethod.Get
  return HttpStatement(builder = builder, client = client).execute()
}
