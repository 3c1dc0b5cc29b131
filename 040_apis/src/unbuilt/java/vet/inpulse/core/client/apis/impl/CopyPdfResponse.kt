/*
 * Copies an HTTP response body into an okio sink, then returns success; any failure thrown during
 * the copy propagates instead.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.statement.HttpResponse
import okio.Sink
import vet.inpulse.core.client.shared.cloud.copyBodyToSink
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilderResult

internal suspend fun copyPdfResponse(
    response: HttpResponse,
    output: Sink,
): EcgReportPdfBuilderResult.Success {
    response.copyBodyToSink(output)
    return EcgReportPdfBuilderResult.Success
}
