/*
 * Merges already generated report pages into a single PDF on disk and reports progress to a flow
 * collector. It emits Generating first, then copies each page's bytes into an okio Buffer and
 * merges them at a path built from the service's report id and reports folder. On success it emits
 * Generated with that path; on failure it logs the error and emits Error.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_merge_pdf_files
import kotlinx.coroutines.flow.FlowCollector
import okio.Buffer
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.BuildEcgReportPdfResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.util.generateReportPdfFilePath

class MergePagesIntoPdfFlow(
    private val generatedPages: List<EcgReportPageViewState.Status.Generated>,
    private val service: EcgReportPdfServiceImpl,
) {
    suspend operator fun invoke(collector: FlowCollector<EcgReportPdfState>) {
        collector.emit(EcgReportPdfState.Generating)

        val pdfSources = generatedPages.map { page ->
            Buffer().apply { write(page.pdfData) }
        }
        val pdfFilePath = generateReportPdfFilePath(service.reportId, service.reportsFolder)
        service.pdfMerger.mergePdfFiles(pdfSources, pdfFilePath).onSuccess {
            collector.emit(EcgReportPdfState.Generated(BuildEcgReportPdfResult.Success, pdfFilePath))
        }.onFailure { ex ->
            service.logger.e(ex) { "Failed to merge pdf files" }
            // The exception message is used when present; the localized fallback string is loaded
            // only when the message is null.
            collector.emit(
                EcgReportPdfState.Error(BuildEcgReportPdfResult.Error.FailedToMergePages, ex.message ?: getString(Res.string.failed_to_merge_pdf_files))
            )
        }
    }
}
