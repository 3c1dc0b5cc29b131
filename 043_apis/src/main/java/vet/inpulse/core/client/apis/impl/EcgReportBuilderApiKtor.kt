/*
 * Builds ECG report PDFs through a remote service, sending either the whole report or one page
 * model as a POST body to an endpoint under the v2 base URL. Every request goes through
 * executePostRequest from the delegated ReportPdfHttpEngine, labelled with this class's name. The
 * page methods write to a Sink that the caller supplies. The full report instead opens its own
 * file sink at a given path on the injected file system, which defaults to the system one.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.setBody
import io.ktor.http.Url
import okio.FileSystem
import okio.Path
import okio.Sink
import vet.inpulse.core.pdfBuilder.shared.builders.ecg.EcgReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.shared.models.ecg.EcgReportPdf
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage

/**
 *  ECG analysis reports are built via a remote service by sending requests to appropriate endpoints.
 */

class EcgReportBuilderApiKtor(
    httpClient: HttpClient,
    reportBuilderUrl: Url,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
): EcgReportPdfBuilder, ReportPdfHttpEngine by ReportPdfHttpEngine(httpClient, "EcgReportBuilder-API") {
    // TODO: be rid of the duplicate URLs
    private val url = reportBuilderUrl / "api/v2/ecg_reports"
    private val urlV1 = reportBuilderUrl / "api/ecg_reports"

    override suspend fun generateFullPdf(data: EcgReportPdf, output: Path): ReportPdfBuilderResult {
        // The sink is opened before any request is sent, so a bad path fails without contacting
        // the service, and by okio's default an existing file at that path is truncated.
        val sink = fileSystem.sink(output)

        // use closes the file sink also when the request fails; on success it is already closed.
        return sink.use {
            executePostRequest(
                url = url / "build_full_report",
                output = it,
            ) {
                setBody(data)
            }
        }
    }

    /**
     * The cover, waveform chart and HRV methods follow one pattern, and only the endpoint name and
     * the body type differ.
     */
    override suspend fun generateCoverPagePdf(data: EcgCoverPage, output: Sink): ReportPdfBuilderResult {
        return executePostRequest(
            url = url / "build_cover_page",
            output = output,
        ) {
            setBody(data)
        }
    }

    override suspend fun generateWaveformChartPagePdf(data: WaveformChartPage, output: Sink): ReportPdfBuilderResult {
        return executePostRequest(
            url = url / "build_waveform_chart_page",
            output = output,
        ) {
            setBody(data)
        }
    }

    override suspend fun generateHrvPagePdf(data: HrvPage, output: Sink): ReportPdfBuilderResult {
        return executePostRequest(
            url = url / "build_hrv_page",
            output = output,
        ) {
            setBody(data)
        }
    }
}
