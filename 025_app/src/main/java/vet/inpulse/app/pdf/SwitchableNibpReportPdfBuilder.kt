/*
 * Sends NIBP report PDF generation to the local or the server builder, depending on the engine
 * setting at the moment of each call.
 */
package vet.inpulse.app.pdf

import kotlinx.coroutines.flow.StateFlow

import okio.Sink

import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine
import vet.inpulse.core.pdfBuilder.shared.builders.nibp.NibpReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage

public class SwitchableNibpReportPdfBuilder(
    private val local: NibpReportPdfBuilder,
    private val server: NibpReportPdfBuilder,
    private val engine: StateFlow<PdfGenerationEngine>,
) : NibpReportPdfBuilder {
    /**
     * The value is sampled once per call, so a report already being generated keeps its builder
     * even if the setting changes.
     */
    override suspend fun generateReportPdf(data: NibpReportPage, output: Sink): ReportPdfBuilderResult =
        engine.pick(local, server).generateReportPdf(data, output)
}
