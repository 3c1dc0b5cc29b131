package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.Url
import okio.Sink
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult

/**
 * Posts a report model to a PDF builder endpoint and writes the returned PDF into a sink. The
 * report builder APIs delegate to it, each with its own logger tag.
 */
interface ReportPdfHttpEngine {
    /**
     * op configures the request, for example by adding the report body. By default the request is
     * sent unchanged.
     */
    suspend fun executePostRequest(
        url: Url,
        output: Sink,
        op: HttpRequestBuilder.() -> Unit = {},
    ): ReportPdfBuilderResult
}

/**
 * Builds the Ktor engine over [client]; [loggerTag] names its requests in the API log.
 */
fun ReportPdfHttpEngine(client: HttpClient, loggerTag: String): ReportPdfHttpEngine =
    KtorReportPdfHttpEngine(client, loggerTag)
