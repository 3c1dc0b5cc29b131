/*
 * Builds a full ECG report PDF as a cold flow of EcgReportPdfState values, and nothing runs until
 * the flow is collected. It emits Generating, loads the analysis record info, then loads the
 * report with its cardiologist, and turns those models into report pages. It merges the pages only
 * when their combined state is Generated. The report load is attempted only after the analysis
 * load succeeds. Each failed load is logged and ends the flow with one Error state that pairs a
 * BuildEcgReportPdfResult error with a localized message.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_generate_pdf
import zalnenex.app.generated.resources.failed_to_load_ecg_report
import zalnenex.app.generated.resources.failed_to_load_exam_info
import kotlin.time.ExperimentalTime
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.ExperimentalSerializationApi
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.BuildEcgReportPdfResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.shared.log.LoggerInterface

/**
 * In this code reportId only tags log lines, and the repository loads take no arguments, so which
 * report is loaded depends on how the repository was set up.
 */
@OptIn(ExperimentalTime::class, ExperimentalSerializationApi::class)
class EcgReportPdfServiceImpl(
    private val reportId: Uuid,
    private val templateService: ReportTemplateService,
    private val templateUnzipper: TemplateUnzipper,
    private val logger: LoggerInterface,
    private val ecgAnalysisRepository: EcgAnalysisRepository,
    private val imageAnalyticsInfoService: ImageInfoService,
    private val pdfMergerService: PdfMergerService,
) : EcgReportPdfService {

    override suspend fun buildFullPdfLoadingEcgReportFromDatabase(): Flow<EcgReportPdfState> = flow {
        logger.d { "Loading ecg report infos; reportId = $reportId" }
        // Generating is emitted before any load, so a collector sees progress even when the very
        // next load fails.
        emit(EcgReportPdfState.Generating)

        // Failure here maps to FailedToLoadAnalysis with the exam-info message, and no report load
        // is attempted.
        ecgAnalysisRepository.loadEcgAnalysisRecordInfo().run {
            fold(
                onSuccess = { analysisInfos ->
                    ecgAnalysisRepository.loadEcgReportAndCardio().fold(
                        onSuccess = { (report, cardiologist) ->
                            logger.d { "Ecg report loaded successfully; reportId = $reportId" }

                            val pages = mutableListOf<EcgReportPageViewState>()

                            createAllPdfPagesFromModels(
                                analysisInfos,
                                report,
                                cardiologist,
                                listOf(),
                            ).collect {
                                // Pages are buffered until the page flow completes, so the state
                                // check below sees the whole set rather than a partial one.
                                pages.add(it)
                            }

                            if (pages.isNotEmpty()) {

                                // Only a Generated combined state leads to merging; any other
                                // state is passed to the collector unchanged, and nothing is
                                // merged.
                                getEcgReportPdfStateFromEcgReportPages(pages).let { state ->
                                    when (state) {
                                        is EcgReportPdfState.Generated -> {

                                            // Sorting by createdAtInstant orders the merged PDF by
                                            // creation time, so a page created at t=2 follows one
                                            // created at t=1 even if it was collected first;
                                            // statuses that are not Generated are dropped.
                                            val generatedPages = pages
                                                .sortedBy { it.createdAtInstant }
                                                .map { it.status }
                                                .filterIsInstance<EcgReportPageViewState.Status.Generated>()

                                            // Merge states are forwarded one by one, so the final
                                            // merge state is what the collector sees last.
                                            mergePagesIntoPdf(generatedPages).collect {
                                                emit(it)
                                            }
                                        }

                                        else -> emit(state)
                                    }
                                }
                            } else {
                                // An empty page flow is reported as FailedToGeneratePages with the
                                // generic PDF failure message.
                                emit(
                                    EcgReportPdfState.Error(
                                        BuildEcgReportPdfResult.Error.FailedToGeneratePages,
                                        getString(Res.string.failed_to_generate_pdf),
                                    ),
                                )
                            }
                        },
                        onFailure = { error ->
                            logger.e(error) { "Failed to load ecg report; reportId = $reportId" }
                            emit(
                                EcgReportPdfState.Error(
                                    BuildEcgReportPdfResult.Error.FailedToLoadReport,
                                    getString(Res.string.failed_to_load_ecg_report),
                                ),
                            )
                        },
                    )
                },
                onFailure = { error ->
                    logger.e(error) { "Failed to load analysis infos; reportId = $reportId" }
                    emit(
                        EcgReportPdfState.Error(
                            BuildEcgReportPdfResult.Error.FailedToLoadAnalysis,
                            getString(Res.string.failed_to_load_exam_info),
                        ),
                    )
                },
            )
        }
    }
}
