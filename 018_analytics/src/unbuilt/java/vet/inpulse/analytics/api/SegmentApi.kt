/*
 * Private helpers for HTTP calls: Url / segment appends one path segment, setJsonBody marks a
 * request as JSON before setting its body, and produceResult turns a request into a Result.
 */
package vet.inpulse.analytics.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

private operator fun Url.div(s: String): Url {
    val builder = URLBuilder(this)

    return builder.appendPathSegments(s).build()
}

private inline fun <reified T : Any> HttpRequestBuilder.setJsonBody(
    body: T,
) {
    contentType(ContentType.Application.Json)
    setBody(body)
}

private inline fun produceResult(
    request: () -> HttpResponse
): Result<Boolean> {
    return try {
        val response = request()
        Result.success(response.status.isSuccess())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
