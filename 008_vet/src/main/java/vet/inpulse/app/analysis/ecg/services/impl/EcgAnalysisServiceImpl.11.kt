package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.Path
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.app.shared.utils.indexOfFirstOrNull
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.utils.parseOrNull
import vet.inpulse.shared.log.LoggerInterface
import org.koin.core.component.KoinComponent
import kotlin.uuid.Uuid

class EcgAnalysisServiceImpl(
    private val reportPdfService: EcgReportPdfManager,
    private val logger: LoggerInterface,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<EcgAnalysisState>,
    private val ecgReportPdfPageStates: MutableStateFlow<PersistentList<EcgReportPagePdfState>>
) : EcgAnalysisService, NotificationProducer<EcgAnalysisHandlerNotification>, KoinComponent {

    /**
     * Inserts or replaces the state for a page, keyed by the page id. `update` may rerun the
     * lambda if another writer changes the flow at the same time, so the lambda only builds a new
     * list.
     */
    private fun updateEcgReportPdfPageStatesWithNewState(state: EcgReportPagePdfState) {
        getEcgReportPdfPageStates().update { states ->

            val updateState = states.indexOfFirstOrNull {
                it.viewPage.id == state.viewPage.id
            }

            // An existing page keeps its position in the list; a page id not seen before is
            // appended at the end.
            updateState?.let { index ->
                states.removeAt(index).add(index, state)
            } ?: states.add(state)
        }
    }

    override fun deleteEcgReportPdfPage(id: Uuid) = logger.d { "Delete pdf page id $id" }.apply {
        getEcgReportPdfPageStates().update { states -> states.filterNot { it.viewPage.id == id }.toPersistentList() }
    }

    override fun tryGeneratePdfPageAgain(id: Uuid) = logger.d { "Try generate pdf page id $id" }.apply {
        val state =
            getEcgReportPdfPageStates().value.firstOrNull { it.viewPage.id == id } ?: return@apply

        when (val page = state.viewPage) {
            is EcgReportViewPage.CoverPage -> {
                // A cover page can't be rebuilt without the record info. Only a null record emits
                // the failure notification.
                getEcgAnalysisRecordInfo().value?.also { record ->
                    generateCoverPage(
                        record = record,
                        laudist = getLaudist().value,
                        comments = getEcgReportComments().value,
                        conclusion = getEcgReportConclusion().value,
                        selectedParameters = getEcgReportSelectedParameters().value.values.toList()
                    )
                } ?: emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
            }

            is EcgReportViewPage.Waveform.MiniHolter -> {
                EcgLead.parseOrNull(page.leadName)?.also { lead ->
                    generateEcgReportMiniholterPdfPage(
                        absoluteIndexes = page.downSampledAbsoluteIndexes,
                        lead = lead,
                        speed = page.speed,
                        gain = page.gain,
                        chartLines = page.chartLines,
                        orientation = page.orientation,
                        pageId = page.id
                    )
                } ?: emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
            }

            is EcgReportViewPage.Waveform.Parallel -> {
                val leads = page.leadsNames.map {
                    // One unparseable lead name aborts the whole retry for this page. `toSet`
                    // drops repeated leads.
                    EcgLead.parseOrNull(it) ?: return@apply emitNotification(
                        notification = EcgAnalysisHandlerNotification.FailedToGeneratePdf
                    )
                }.toSet()

                generateEcgReportParallelPdfPage(
                    indexes = page.downSampledAbsoluteIndexes,
                    leads = leads,
                    speed = page.speed,
                    gain = page.gain,
                    orientation = page.orientation,
                    pageId = page.id
                )
            }

            is EcgReportViewPage.Hrv -> {
                generateEcgReportHrvPdfPage(
                    absoluteIndexes = page.absoluteIndexes,
                    histogramStep = page.histogramStep,
                    minimumHeartRate = page.minimumHeartRate,
                    meanHeartRate = page.meanHeartRate,
                    maximumHeartRate = page.maximumHeartRate,
                    pageId = page.id
                )
            }
        }
    }

    override fun generateReportPdf(
        pdfPath: Path,
        pdfPagesOrder: Set<Uuid>
    ) {
        // Runs asynchronously, so the caller returns at once. The outcome arrives only through a
        // notification or the merge collector.
        scope.launch {
            val pagesStates = ordered(getEcgReportPdfPageStates().value, pdfPagesOrder)

            // Any status other than Generated is retried, not only failed ones.
            val notGeneratedPages = pagesStates.filterNot { it.status is EcgReportPdfStatus.Generated }

            // Check not generated pages
            if (notGeneratedPages.isNotEmpty()) {
                // Try generate the pages again
                notGeneratedPages.forEach { tryGeneratePdfPageAgain(it.viewPage.id) }
            }

            // Wait for pages be generated
            val generatedPages = waitAllPagesFinish(getEcgReportPdfPageStates())
            // The list is ordered again because the waited-for states are a fresh snapshot of the
            // flow.
            val ordered = ordered(generatedPages, pdfPagesOrder)

            // A single page that isn't generated fails the whole report, and nothing is merged.
            val failed = ordered.map { it.status }.any { it !is EcgReportPdfStatus.Generated }
            if (failed) {
                // Fail to generate the report
                emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
                return@launch
            }

            // After the check above, every page passes this filter, so the merge input keeps the
            // requested order.
            val successfullyGeneratedPages = ordered
                .map { it.status }
                .filterIsInstance<EcgReportPdfStatus.Generated>()
                .map { it.data }

            reportPdfService.mergePagesToSinglePdf(successfullyGeneratedPages, pdfPath)
                .collect(PdfMergeCollector(this@EcgAnalysisServiceImpl, pdfPath))
        }
    }

    override fun addLeadInversionCorrection(correction: ElectrodeInversionCorrectionType) {
        getElectrodeInversionCorrections().update { it + correction }
    }
}
