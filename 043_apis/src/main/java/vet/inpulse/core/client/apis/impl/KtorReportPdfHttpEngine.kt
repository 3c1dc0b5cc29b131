/*
 * Sends a POST request to a report-PDF endpoint, writes a successful response body into the
 * caller's okio Sink, and turns every outcome into a ReportPdfBuilderResult. The request gets POST
 * and a JSON content type, then the caller's op block runs, then the method is set to POST again.
 * A failed response has its body read as text into an Error result. A network failure becomes
 * NetworkError.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.takeFrom

import okio.Sink

import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.callApiParseResponse
import vet.inpulse.core.client.apis.fold
import vet.inpulse.core.client.shared.cloud.copyBodyToSink
import vet.inpulse.core.client.shared.cloud.kotlinxSerializationJson
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult

internal class KtorReportPdfHttpEngine(
    client: HttpClient,
    loggerTag: String
) : ReportPdfHttpEngine {
    /**
     * This is a derived copy of the given client with redirects turned off and 30-second request,
     * connect and socket timeouts.
     */
    private val client = client.config {
        followRedirects = false
        install(ContentNegotiation) {
            kotlinxSerializationJson()
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 30_000
            socketTimeoutMillis = 30_000
        }
        installDefaultPlugins(tag = loggerTag)
    }

    /**
     * The output sink receives the PDF bytes only on success, and the result says whether the
     * caller should read them.
     */
    override suspend fun executePostRequest(
        url: Url,
        output: Sink,
        op: HttpRequestBuilder.() -> Unit
    ): ReportPdfBuilderResult {
        // A network error keeps its cause, and any other ApiError becomes a NetworkError with no
        // cause.
        return callApiParseResponse(
            call = {
                val r = HttpRequestBuilder()
                r.method = HttpMethod.Post
                r.url {
                    // takeFrom copies every part of the given url into the builder, so op can
                    // still add to it afterward.
                    takeFrom(url)
                }
                r.contentType(ContentType.Application.Json)
                op(r)
                r.method = HttpMethod.Post
                HttpStatement(r, client).execute()
            },
            parseSuccess = { res ->
                res.copyBodyToSink(output)
                ReportPdfBuilderResult.Success
            },
            parseError = { res ->
                val errorMsg = res.bodyAsText()
                ReportPdfBuilderResult.Error("Failed to generate pdf (url: $url) (status ${res.status}): ${errorMsg}")
            }
        ).fold(
            onSuccess = { it },
            onError = { e ->
                when (e) {
                    // The endpoint error carries the result built by onError
                    is ApiError.EndpointError -> e.cause
                    is ApiError.NetworkError -> ReportPdfBuilderResult.NetworkError(e.cause)
                    else -> ReportPdfBuilderResult.NetworkError()
                }
            }
        )
    }
}
