/*
 * Forwards each ECG report operation to a local or a server builder, picked from the engine
 * setting's current value. That covers the full PDF written to a path, and the cover, waveform
 * chart and HRV pages written to sinks.
 */
package vet.inpulse.app.pdf

import kotlinx.coroutines.flow.StateFlow

import okio.Path
import okio.Sink

import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine
import vet.inpulse.core.pdfBuilder.shared.builders.ecg.EcgReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.shared.models.ecg.EcgReportPdf
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage

public class SwitchableEcgReportPdfBuilder(
    private val local: EcgReportPdfBuilder,
    private val server: EcgReportPdfBuilder,
    private val engine: StateFlow<PdfGenerationEngine>,
) : EcgReportPdfBuilder {
    override suspend fun generateFullPdf(data: EcgReportPdf, output: Path): ReportPdfBuilderResult =
        engine.pick(local, server).generateFullPdf(data, output)

    /**
     * Each page method picks its builder on its own. If the setting changes between page calls,
     * pages of one report can therefore come from different builders.
     */
    override suspend fun generateCoverPagePdf(data: EcgCoverPage, output: Sink): ReportPdfBuilderResult =
        engine.pick(local, server).generateCoverPagePdf(data, output)

    override suspend fun generateWaveformChartPagePdf(data: WaveformChartPage, output: Sink): ReportPdfBuilderResult =
        engine.pick(local, server).generateWaveformChartPagePdf(data, output)

    override suspend fun generateHrvPagePdf(data: HrvPage, output: Sink): ReportPdfBuilderResult =
        engine.pick(local, server).generateHrvPagePdf(data, output)
}
