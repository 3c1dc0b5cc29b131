package vet.inpulse.app.analysis.ecg.services.impl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_generate_pdf
import zalnenex.app.generated.resources.failed_to_merge_pdf_files
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okio.Buffer
import okio.Path
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.BuildEcgReportPdfResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.core.pdfBuilder.merger.PdfMerger
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilder
import kotlin.uuid.Uuid

internal class EcgReportPdfServiceImpl(
    private val pdfMerger: PdfMerger,
    private val fileCache: EcgAnalysisFileCache,
    private val pdfBuilder: EcgReportPdfBuilder,
) {

    fun mergePdfsToSinglePdf(
        generatedPages: List<EcgReportState.PageAsImage>,
        outputFile: Path,
        reportId: Uuid
    ): Flow<EcgReportPdfState> = flow {
        // Collectors always see Generating first, followed by exactly one Generated or Error
        // state.
        emit(EcgReportPdfState.Generating)
        // Every page must have been generated before merging
        if (generatedPages.any { it.status !is EcgReportState.Status.Generated }) {
            emit(
                EcgReportPdfState.Error(
                    error = BuildEcgReportPdfResult.Error.FailedToGeneratePages,
                    message = getString(Res.string.failed_to_generate_pdf)
                )
            )
            // Stops the flow so no merge is attempted after an error has been emitted.
            return@flow
        }
        // Pages are merged in page.index order, not list order; the filter is redundant after the
        // check above but keeps only generated pages.
        val pdfs = generatedPages
            .sortedBy { it.page.index }
            .filter { it.status is EcgReportState.Status.Generated }
            .map {
                fileCache.loadEcgReportPagePdf(
                    reportId = reportId,
                    pageId = it.page.id,
                    dataHash = it.dataHash
                )
            }
        // A missing cached PDF for any page fails the whole report rather than producing a merged
        // file with gaps.
        if (pdfs.any { it == null }) {
            emit(
                EcgReportPdfState.Error(
                    error = BuildEcgReportPdfResult.Error.FailedToGeneratePages,
                    message = getString(Res.string.failed_to_generate_pdf)
                )
            )
            return@flow
        }
        // requireNoNulls cannot throw here because the null check above already returned early.
        pdfMerger.mergePdfFiles(pdfs.requireNoNulls(), outputFile).onSuccess {
            emit(EcgReportPdfState.Generated(BuildEcgReportPdfResult.Success))
        }.onFailure { e ->
            logger.e(e) { "Failed to merge pdf files" }
            emit(
                EcgReportPdfState.Error(
                    error = BuildEcgReportPdfResult.Error.FailedToMergePages,
                    message = e.message ?: getString(Res.string.failed_to_merge_pdf_files)
                )
            )
        }
    }

    private suspend fun buildCoverPage(
        state: EcgReportState.PageAsPdf,
        data: EcgCoverPage,
        reportId: Uuid
    ): EcgReportState.PageAsPdf {
        logger.d { "Building cover page" }
        // The cover page is rendered into an in-memory buffer, which is then handed to
        // updatePdfStateWithResult together with the result.
        val buffer = Buffer()
        val result = pdfBuilder.generateCoverPagePdf(
            data = data,
            outputFile = buffer,
        )
        logger.d { "Cover page built with result: $result" }
        return state.updatePdfStateWithResult(reportId, result, buffer)
    }
}
