/*
 * Requests rendered anesthetic-record PDFs, NIBP PDFs and anesthetic chart PNGs from a remote HTTP
 * service, then writes each response into a caller-supplied sink. Each public method only chooses
 * an endpoint path and the expected content type, then delegates to the shared private post. That
 * helper adds record id, time zone and locale query parameters, sends the data as JSON and turns
 * any thrown error into a failed Result. Requests go through a derived client with redirects
 * disabled and JSON negotiation installed.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.datetime.TimeZone
import okio.Sink
import okio.buffer
import vet.inpulse.core.client.apis.PdfGeneratorApi
import vet.inpulse.core.client.shared.cloud.kotlinxSerializationJson
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportChartData
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportData
import vet.inpulse.core.models.report.nibp.NibpReportData
import vet.inpulse.shared.models.Locale

@OptIn(ExperimentalUuidApi::class)
class PdfGeneratorApiKtor(
    client: HttpClient,
    private val apiUrl: Url,
) : PdfGeneratorApi {
    /**
     * config derives a separate client from the one passed in. Because redirects are off, a 3xx
     * reply falls outside the 2xx success range and fails the status check.
     */
    private val client = client.config {
        followRedirects = false

        install(ContentNegotiation) {
            // Compact JSON keeps request bodies free of extra whitespace.
            kotlinxSerializationJson { prettyPrint = false }
        }

        installDefaultPlugins("PdfGenerator-API")
    }

    override suspend fun buildAnestheticReportPdf(
        recordId: Uuid,
        reportData: AnestheticReportData,
        output: Sink,
        timeZone: TimeZone,
        locale: Locale,
    ) = post(
        url = apiUrl / "v2/generate_anesthetic_report_pdf",
        recordId = recordId,
        reportData = reportData,
        timeZone = timeZone,
        locale = locale,
        output = output,
        accept = ContentType.Application.Pdf,
    )

    override suspend fun buildNibpReport(
        recordId: Uuid,
        reportData: NibpReportData,
        output: Sink,
        timeZone: TimeZone,
        locale: Locale,
    ) = post(
        url = apiUrl / "generate_nibp_pdf",
        recordId = recordId,
        reportData = reportData,
        timeZone = timeZone,
        locale = locale,
        output = output,
        accept = ContentType.Application.Pdf,
    )

    override suspend fun buildAnestheticReportChart(
        recordId: Uuid,
        chartData: AnestheticReportChartData,
        output: Sink,
        timeZone: TimeZone,
        locale: Locale,
        widthPx: Double?,
    ) = post(
        url = apiUrl / "v2/generate_anesthetic_report_chart",
        recordId = recordId,
        reportData = chartData,
        timeZone = timeZone,
        locale = locale,
        output = output,
        accept = ContentType.Image.PNG,
    ) {
        // Ktor's parameter skips null values, so a null width leaves the query without it. A value
        // of 800.0 is sent as "800.0".
        parameter("width", widthPx)
    }

    // Posts the data as JSON and writes the raw response body into the given sink.
    private suspend inline fun <reified T : Any> post(
        url: Url,
        recordId: Uuid,
        reportData: T,
        timeZone: TimeZone,
        locale: Locale,
        output: Sink,
        accept: ContentType = ContentType.Application.Json,
        noinline op: HttpRequestBuilder.() -> Unit = {},
    ): Result<Unit> = runCatching {
        val res = client.post(url) {
            contentType(ContentType.Application.Json)
            parameter("id", recordId.toString())
            parameter("timezone", timeZone.id)
            // Only the lowercased language is sent, so "PT" becomes "pt".
            parameter("locale", locale.language.lowercase())
            accept(accept)

            // op runs after the standard parameters, so it can only add parameters or append
            // values alongside them.
            op(this)

            setBody(reportData)
        }

        // check throws, and runCatching turns that into Result.failure. The output sink is then
        // neither written nor closed.
        check(res.status.isSuccess()) {
            "Failed on using PdfGeneratorApi [url: $url, status: ${res.status}]"
        }

        // use closes the buffered sink on exit, which also closes the caller's output. The whole
        // body is read into memory before it is written.
        output.buffer().use { sink ->
            val data = res.body<ByteArray>()
            sink.write(data)
        }
    }
}
