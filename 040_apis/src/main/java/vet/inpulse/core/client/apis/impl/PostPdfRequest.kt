/*
 * Builds and executes a POST request with a JSON content type to the given URL, and lets the
 * caller's block change the request before it is sent.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.takeFrom

internal suspend fun postPdfRequest(
    client: HttpClient,
    url: Url,
    op: HttpRequestBuilder.() -> Unit,
): HttpResponse {
    return client.prepareRequest {
        method = HttpMethod.Post
        this.url.takeFrom(url)
        contentType(ContentType.Application.Json)
        // The caller's block runs after the URL and content type are set, so it can override or
        // add to them.
        op(this)
        // This is set again after the caller's block so the request is always sent as a POST.
        method = HttpMethod.Post
    }.execute()
}
