/*
 * Sends ECG report page data as JSON POST requests to a remote builder service and writes the
 * returned PDF bytes into a caller-supplied sink or file. Each public generate method picks an
 * endpoint under either the v2 route or the older v1 route, then hands off to one private helper.
 * That helper posts the body, copies the raw response bytes and maps failures into
 * EcgReportPdfBuilderResult values. Every call shares one client, set up at construction.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.readRawBytes
import io.ktor.http.Url
import okio.FileSystem
import okio.Path
import okio.Sink
import okio.buffer
import okio.use
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.callApiParseResponse
import vet.inpulse.core.client.apis.fold
import vet.inpulse.core.client.shared.cloud.kotlinxSerializationJson
import vet.inpulse.core.pdfBuilder.shared.models.CoverPage
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.HrvTikzPage
import vet.inpulse.core.pdfBuilder.shared.models.LatexEcgReport
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.core.pdfBuilder.shared.models.XYTikzChart
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilderResult

class EcgReportBuilderApiKtor(
    client: HttpClient,
    rootUrl: Url,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
) : EcgReportPdfBuilder {

    /**
     * Base for current endpoints; each method appends its own segment, so build_full_report
     * resolves to rootUrl plus api/v2/ecg_reports/build_full_report.
     */
    private val url = rootUrl / "api/v2/ecg_reports"
    /**
     * Only the deprecated methods post here.
     */
    private val urlV1 = rootUrl / "api/ecg_reports"

    /**
     * A derived client built from the one passed in, so these settings apply only to this API;
     * with redirects off, a 3xx response is handed back instead of followed.
     */
    private val client: HttpClient = client.config {
        followRedirects = false

        install(ContentNegotiation) {
            kotlinxSerializationJson()
        }

        install(HttpTimeout) {
            // All three limits are 30 000 ms (30 s); the request limit also covers downloading the
            // whole PDF.
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 30_000
            socketTimeoutMillis = 30_000
        }

        installDefaultPlugins("EcgReportBuilder-API")
    }

    override suspend fun generateFullPdf(data: LatexEcgReport, output: Path): EcgReportPdfBuilderResult {
        // The sink opened here is closed by use once the request finishes, whether or not it
        // succeeded; a failed request still leaves an existing file truncated by this open.
        val sink = fileSystem.sink(output)
        return sink.use {
            executePostRequest(url.div("build_full_report"), it) {
                setBody(data)
            }
        }
    }

    override suspend fun generateCoverPagePdf(data: CoverPage, output: Sink): EcgReportPdfBuilderResult =
        executePostRequest(url.div("build_cover_page"), output) {
            setBody(data)
        }

    @Deprecated(
        "Use generateWaveformChartPagePdf instead",
        ReplaceWith("generateWaveformChartPagePdf")
    )
    /**
     * Kept on the v1 route; the replacement posts to the v2 waveform endpoint.
     */
    override suspend fun generateXYChartPdf(data: XYTikzChart, output: Sink): EcgReportPdfBuilderResult =
        executePostRequest(urlV1.div("build_xychart_page"), output) {
            setBody(data)
        }

    override suspend fun generateWaveformChartPagePdf(data: vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage, output: Sink): EcgReportPdfBuilderResult =
        executePostRequest(url.div("build_waveform_chart_page"), output) {
            setBody(data)
        }

    @Deprecated(
        "Use generateHrvPagePdf instead",
        ReplaceWith("generateHrvPagePdf")
    )
    /**
     * Posts to the same page name as generateHrvPagePdf but under the v1 route.
     */
    override suspend fun generateHrvTikzPagePdf(data: HrvTikzPage, output: Sink): EcgReportPdfBuilderResult =
        executePostRequest(urlV1.div("build_hrv_page"), output) {
            setBody(data)
        }
    override suspend fun generateHrvPagePdf(data: vet.inpulse.core.pdfBuilder.shared.models.HrvPage, output: Sink): EcgReportPdfBuilderResult =
        executePostRequest(url.div("build_hrv_page"), output) {
            setBody(data)
        }

    private suspend inline fun executePostRequest(
        url: Url,
        output: Sink,
        noinline op: HttpRequestBuilder.() -> Unit = {},
    ): EcgReportPdfBuilderResult {
        // The whole response body is read into memory before writing; closing the buffered wrapper
        // also closes the caller's output, but only on the success path.
        val ret = callApiParseResponse(
            { client.post(url, op) },
            { response ->
                output.buffer().use { it.write(response.readRawBytes()) }
                EcgReportPdfBuilderResult.Success
            },
            { response ->
                EcgReportPdfBuilderResult.NetworkError(IllegalStateException("POST $url failed: ${response.status}"))
            },
        )
        // Success results pass through unchanged; an EndpointError already carries the result
        // built by the failure lambda, and any other error kind becomes a NetworkError with no
        // cause.
        return ret.fold({ it }, { error ->
            when (error) {
                is ApiError.EndpointError -> error.cause
                is ApiError.NetworkError -> EcgReportPdfBuilderResult.NetworkError(error.cause)
                else -> EcgReportPdfBuilderResult.NetworkError()
            }
        })
    }
}
