package vet.inpulse.app.analysis.ecg.services.impl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_generate_pdf
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import okio.Path
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.getAnalysisLogModule
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.BuildEcgReportPdfResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.pdfBuilder.imageRenderer.PdfToImageConverter
import vet.inpulse.core.pdfBuilder.merger.PdfMerger
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilder
import vet.inpulse.shared.log.LoggerInterface

// Builds ECG report PDFs from analysis models and renders their pages to images.
class EcgReportPdfServiceImpl(
    private val pdfBuilder: EcgReportPdfBuilder,
    private val pdfMerger: PdfMerger,
    private val pdfToImageConverter: PdfToImageConverter,

    private val fileCache: EcgAnalysisFileCache,

    private val stringsRepository: StringsRepository,
    private val staticData: StaticDataDBConnector,
) : EcgReportPdfService {
    private val logger: LoggerInterface = getAnalysisLogModule().getLogger(this::class)
    private val json = Json {
        explicitNulls = false
        prettyPrint = true
        prettyPrintIndent = "  "
        encodeDefaults = true
    }

    override suspend fun buildFullPdfFromModels(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        ecgReport: EcgReport?,
        cardiologist: Cardiologist?,
        waveforms: List<AnalysisWaveform>,
        outputFile: Path
    ): Flow<EcgReportPdfState> = flow {
        // Generating is emitted before any page work starts, so collectors see a progress state
        // even if the build later fails.
        emit(EcgReportPdfState.Generating)
        val resultPages = mutableListOf<EcgReportState.PageAsImage>()
        // All page batches are gathered before any merging. If the report or cardiologist is
        // missing, this flow completes with no pages and the error branch below is taken.
        createAllPdfPagesFromModels(
            reportId = reportId,
            recordInfos = recordInfos,
            ecgReport = ecgReport,
            cardiologist = cardiologist,
            waveforms = waveforms
        ).collect { pages ->
            pages.onEach {
                resultPages.add(it)
            }
        }
        if (resultPages.isNotEmpty()) {
            // Any result other than Generated is emitted as the final state, and no merge is
            // attempted.
            getEcgReportPdfStateFromEcgReportPages(resultPages).let { pageBuildResult ->
                if (pageBuildResult !is EcgReportPdfState.Generated) {
                    emit(pageBuildResult)
                    return@flow
                }
                // The merge's own states are passed through unchanged after the page check
                // succeeds.
                mergePdfsToSinglePdf(
                    reportId = reportId,
                    pages = resultPages,
                    outputFile = outputFile
                ).collect {
                    emit(it)
                }
            }
        } else {
            // An empty page list covers both missing inputs and pages that all failed to render.
            emit(
                EcgReportPdfState.Error(
                    resultCode = BuildEcgReportPdfResult.Error.FailedToGeneratePages,
                    message = getString(Res.string.failed_to_generate_pdf)
                )
            )
        }
    }

    override suspend fun createAllPdfPagesFromModels(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        ecgReport: EcgReport?,
        cardiologist: Cardiologist?,
        waveforms: List<AnalysisWaveform>
    ): Flow<List<EcgReportState.PageAsImage>> = channelFlow {

        // Without a report or cardiologist no pages can be built; the flow completes empty.
        if (ecgReport == null || cardiologist == null) {
            return@channelFlow
        }

        // channelFlow waits for this child coroutine before completing, and it lets send be called
        // from the Default dispatcher.
        launch(Dispatchers.Default) {

            // Diagrams keep the order of waveforms. The first one is also passed on its own, so
            // waveforms must not be empty, or first() throws.
            val waveformDiagrams = waveforms.map { it.waveformDiagram.data }

            // This requires non-null clientId, fullName, phone and gender, and a non-empty
            // ecgForms. Otherwise !! or first() throws inside the launched coroutine.
            val pagePathes = pdfBuilder.buildPdfOptimizedResult(
                reportId = reportId,
                timeStamp = Clock.System.now().toEpochMilliseconds(),
                clientId = cardiologist.clientId!!,
                cardiologistName = cardiologist.fullName!!,
                cardiologistPhone = cardiologist.phone!!,
                patientId = recordInfos.patientId.asId,
                patientName = recordInfos.patientName,
                ageInYears = ecgReport.ageInYears,
                ageInMonths = ecgReport.ageInMonths,
                patientTypeId = recordInfos.recordType.id,
                patientGenderId = ecgReport.gender!!.id,
                recordDate = recordInfos.studyDate,
                recordInterval = recordInfos.recordDuration,
                rrInterval = ecgReport.rrIntervals,
                ecgForm = ecgReport.ecgForms.first(),
                optimizedSplittedInfoTextsForBubbles = ecgReport.optimizedSplittedInfoTextsForBubbles,
                infoTexts = ecgReport.infoTexts,
                waves = ecgReport.mirroredWaves,
                heights = ecgReport.mirroredHeights,
                waveformDiagram = waveformDiagrams.first(),
                waveformDiagrams = waveformDiagrams
            )

            // Everything is sent as one list. Pages whose render returns Error or EmptyResult are
            // dropped, so the list can be shorter than pagePathes.
            send(
                pagePathes.mapNotNull { page ->
                    when (val pageResult = pdfToImageConverter.renderPdfToPng(page)) {
                        is PdfToImageConverter.PdfCategorizedBuildResult.Error -> null
                        is PdfToImageConverter.PdfCategorizedBuildResult.Success -> {
                            EcgReportState.PageAsImage(
                                path = page,
                                image = pageResult.pdfCategorizeResult.data.decodeToImageBitmap()
                            )
                        }
                        PdfToImageConverter.PdfCategorizedBuildResult.EmptyResult -> null
                    }
                }
            )
        }
    }

}
