/*
 * Declares suspending contracts for ECG report PDFs: the whole report at once, or the cover,
 * waveform chart and HRV pages separately.
 */
package vet.inpulse.core.pdfBuilder.shared.builders.ecg

import okio.Path
import okio.Sink
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.shared.models.ecg.EcgReportPdf
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage

interface EcgReportPdfBuilder {

  /**
   * Unlike the per-page methods, this one writes to a file Path rather than a Sink.
   */
  suspend fun generateFullPdf(data: EcgReportPdf, output: Path): ReportPdfBuilderResult

  suspend fun generateCoverPagePdf(data: EcgCoverPage, output: Sink): ReportPdfBuilderResult

  suspend fun generateWaveformChartPagePdf(
    data: WaveformChartPage,
    output: Sink,
  ): ReportPdfBuilderResult

  suspend fun generateHrvPagePdf(data: HrvPage, output: Sink): ReportPdfBuilderResult
}
