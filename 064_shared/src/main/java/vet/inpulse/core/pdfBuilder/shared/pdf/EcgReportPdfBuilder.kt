/*
 * Declares the contract for rendering ECG report models to PDF. The full-report call writes to a
 * file Path, while each single-page call writes to a Sink the caller supplies. Every call suspends
 * and returns an EcgReportPdfBuilderResult.
 */
package vet.inpulse.core.pdfBuilder.shared.pdf

import okio.Path
import okio.Sink
import vet.inpulse.core.pdfBuilder.shared.models.CoverPage
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.HrvTikzPage
import vet.inpulse.core.pdfBuilder.shared.models.LatexEcgReport
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.core.pdfBuilder.shared.models.XYTikzChart

interface EcgReportPdfBuilder {

    /**
     * Renders the whole LatexEcgReport in one call, unlike the page methods below, which each take
     * one page model.
     */
    suspend fun generateFullPdf(
        data: LatexEcgReport,
        output: Path,
    ): EcgReportPdfBuilderResult

    suspend fun generateCoverPagePdf(
        data: CoverPage,
        output: Sink,
    ): EcgReportPdfBuilderResult

    /**
     * The ReplaceWith names only the new method, so callers must also switch the argument from
     * XYTikzChart to WaveformChartPage.
     */
    @Deprecated(
        message = "Use generateWaveformChartPagePdf instead",
        replaceWith = ReplaceWith("generateWaveformChartPagePdf"),
    )
    suspend fun generateXYChartPdf(
        data: XYTikzChart,
        output: Sink,
    ): EcgReportPdfBuilderResult

    suspend fun generateWaveformChartPagePdf(
        data: WaveformChartPage,
        output: Sink,
    ): EcgReportPdfBuilderResult

    /**
     * As with the XY chart variant, the replacement takes an HrvPage rather than an HrvTikzPage.
     */
    @Deprecated(
        message = "Use generateHrvPagePdf instead",
        replaceWith = ReplaceWith("generateHrvPagePdf"),
    )
    suspend fun generateHrvTikzPagePdf(
        data: HrvTikzPage,
        output: Sink,
    ): EcgReportPdfBuilderResult

    suspend fun generateHrvPagePdf(
        data: HrvPage,
        output: Sink,
    ): EcgReportPdfBuilderResult
}
