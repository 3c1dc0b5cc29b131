/*
 * Sends one anesthetic report page as the body of a POST request to a remote report builder and
 * writes the resulting PDF to the caller's sink, using the request handling delegated to
 * ReportPdfHttpEngine.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.setBody
import io.ktor.http.Url
import okio.Sink
import vet.inpulse.core.pdfBuilder.shared.builders.anesthetic.AnestheticReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.models.anesthetic.AnestheticReportPage

class AnestheticReportBuilderApiKtor(
    httpClient: HttpClient,
    reportBuilderUrl: Url,
): AnestheticReportPdfBuilder, ReportPdfHttpEngine by ReportPdfHttpEngine(httpClient, "AnestheticReportBuilder-API") {
    /**
     * Built once per instance from the given service root with the div operator; the request path
     * is added to it the same way.
     */
    private val url = reportBuilderUrl / "api/v1/anesthetic_reports"

    override suspend fun generateReportPdf(data: AnestheticReportPage, output: Sink): ReportPdfBuilderResult {
        return executePostRequest(
            url = url / "build_report_page",
            output = output,
        ) {
            // The page model is passed to setBody unchanged, so the client's own configuration
            // decides how it is encoded.
            setBody(data)
        }
    }

}
