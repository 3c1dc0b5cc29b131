/*
 * Sends anesthetic report PDF generation to either a local or a server builder, chosen on each
 * call from the current value of the engine setting.
 */
package vet.inpulse.app.pdf

import kotlinx.coroutines.flow.StateFlow

import okio.Sink

import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine
import vet.inpulse.core.pdfBuilder.shared.builders.anesthetic.AnestheticReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.models.anesthetic.AnestheticReportPage

public class SwitchableAnestheticReportPdfBuilder(
    private val local: AnestheticReportPdfBuilder,
    private val server: AnestheticReportPdfBuilder,
    private val engine: StateFlow<PdfGenerationEngine>,
) : AnestheticReportPdfBuilder {
    /**
     * The engine is read when the call is made, so a changed setting applies from the next report
     * without rebuilding this object.
     */
    override suspend fun generateReportPdf(data: AnestheticReportPage, output: Sink): ReportPdfBuilderResult =
        engine.pick(local, server).generateReportPdf(data, output)
}
