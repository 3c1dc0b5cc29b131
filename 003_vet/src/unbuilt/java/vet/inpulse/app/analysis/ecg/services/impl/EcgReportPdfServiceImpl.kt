/*
 * Implements EcgReportPdfService for one report, identified by reportId, by holding the
 * repository, builder, merger, converter, cache, string and static-data sources and output folder
 * passed to its constructor; the class body adds only a logger and no methods.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.uuid.Uuid
import okio.Path
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.pdfBuilder.imageRenderer.PdfToImageConverter
import vet.inpulse.core.pdfBuilder.merger.PdfMerger
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilder
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.repository.FileCache

/**
 * Each instance is bound to a single reportId, which stays public while every collaborator stays
 * private.
 */
class EcgReportPdfServiceImpl(
    val reportId: Uuid,
    private val ecgAnalysisRepository: EcgAnalysisRepository,
    private val reportsFolder: Path,
    private val pdfBuilder: EcgReportPdfBuilder,
    private val pdfMerger: PdfMerger,
    private val pdfToImageConverter: PdfToImageConverter,
    private val fileCache: FileCache,
    private val stringsRepository: StringsRepository,
    private val staticData: StaticDataDBConnector
) : EcgReportPdfService {

    /**
     * The logger comes from analysisLogModule, keyed by this instance's runtime class.
     */
    val logger: LoggerInterface = analysisLogModule.getLogger(this::class)
}
