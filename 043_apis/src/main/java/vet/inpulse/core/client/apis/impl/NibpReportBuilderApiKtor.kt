/*
 * Builds NIBP report PDFs by posting the page data to the report builder service. All HTTP
 * handling goes through the ReportPdfHttpEngine that this class delegates to, created with its own
 * logger tag.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.Url

import okio.Sink

import vet.inpulse.core.pdfBuilder.shared.builders.nibp.NibpReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage

class NibpReportBuilderApiKtor(
    httpClient: HttpClient,
    reportBuilderUrl: Url,
) : NibpReportPdfBuilder, ReportPdfHttpEngine by ReportPdfHttpEngine(
    client = httpClient,
    loggerTag = "NibpReportBuilder-API"
) {
    private val url = reportBuilderUrl / "api/v1/nibp_reports"

    override suspend fun generateReportPdf(data: NibpReportPage, output: Sink): ReportPdfBuilderResult {
        // The NibpReportPage is the request body, and the PDF goes straight into output.
        return executePostRequest(url / "build_report_page", output) { setBody(data) }
    }
}
