/*
 * Turns a failed PDF response into an error result whose message holds the request URL, the HTTP
 * status and the response body, read as text.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Url
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilderResult

internal suspend fun pdfErrorResult(url: Url, response: HttpResponse): EcgReportPdfBuilderResult.Error =
    EcgReportPdfBuilderResult.Error("Failed to generate pdf (url: $url) (status ${response.status}): ${response.bodyAsText()}")
