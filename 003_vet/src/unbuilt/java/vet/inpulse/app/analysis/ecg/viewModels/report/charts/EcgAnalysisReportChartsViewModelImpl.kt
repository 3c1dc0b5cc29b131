/*
 * Presents the report's PDF pages from the analysis service as a list sorted by page number, and
 * keeps a selected page in step with that list. Each refresh of the service's page map re-resolves
 * the selection. Page actions (delete, renumber, retry) are forwarded to the service. A retry
 * parses the page's stored parameters first, then deletes the old page and asks the service to
 * rebuild it. Saving a page image runs in the given scope, raises the savingImage flag while it
 * runs and reports the outcome as notifications.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.charts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import okio.buffer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.utils.parseOrNull
import vet.inpulse.shared.log.LoggerInterface

/**
 * Notification emitting is delegated to the injected producer, which is a fresh
 * DefaultNotificationProducer unless one is supplied.
 */
class EcgAnalysisReportChartsViewModelImpl(
    private val service: EcgAnalysisService,
    private val scope: CoroutineScope,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
    notificationProducer: NotificationProducer<EcgAnalysisViewModelNotifications> = DefaultNotificationProducer(),
) : EcgAnalysisReportChartsViewModel, NotificationProducer<EcgAnalysisViewModelNotifications> by notificationProducer, KoinComponent {

    private val logger: LoggerInterface = analysisLogModule.getLogger(this::class)

    /**
     * Stays null until the first non-empty page list arrives or a page is selected.
     */
    override val selectedPage = MutableStateFlow<EcgReportPageViewState?>(null)
    private val resourceOpener: ResourceOpener by inject()
    override val savingImage = MutableStateFlow(false)
    /**
     * Started eagerly in the scope, so the selection is re-resolved on every service update even
     * when nothing collects this flow. For example, with page 3 selected: if the new pages are 1,
     * 2 and 3, the refreshed page 3 instance replaces the old one; if they are only 1 and 2, the
     * old page 3 stays selected. With nothing selected, the first page is chosen.
     */
    override val pdfSinglePages: StateFlow<List<EcgReportPageViewState>> = service.ecgReportPages
        .map { pages -> pages.values.sortedBy { it.page } }
        .onEach { value ->
            // keep the current selection in sync with the refreshed pages
            selectedPage.update { currentSelected ->
                currentSelected?.let { selected ->
                    value.firstOrNull { it.page == selected.page } ?: selected
                } ?: value.firstOrNull()
            }
        }
        .stateIn(scope, started = SharingStarted.Eagerly, emptyList())

    /**
     * A page number not in the current list clears the selection to null.
     */
    override fun selectPage(page: Int) {
        selectedPage.update {
            pdfSinglePages.value.firstOrNull {
                it.page == page
            }
        }
    }

    /**
     * The selection moves only if the deleted page was the selected one. It moves to the first
     * listed page with a different number, or to null when no other page exists.
     */
    override fun deletePage(page: Int) {
        service.deleteEcgReportPage(page)
        selectedPage.value?.let { selected ->
            if (selected.page == page) {
                selectedPage.update {
                    pdfSinglePages.value.firstOrNull {
                        it.page != page
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the page number is not listed.
     */
    override fun tryAgainPage(page: Int) {
        // we check the page and then call the according function to add it
        pdfSinglePages.value.firstOrNull {
            it.page == page
        }?.apply {
            when (this) {
                is EcgReportPageViewState.CoverPage -> {
                    // Without record info, the notification is emitted and the method returns
                    // before anything is deleted, so the failed page remains.
                    val recordInfo = service.ecgAnalysisRecordInfo.value ?: run {
                        emitNotification(EcgAnalysisViewModelNotifications.FailedToGeneratePdfPage)
                        return
                    }
                    service.deleteEcgReportPage(page)
                    // The cover page passes fromRetry as true, while the other page kinds pass the
                    // page number.
                    service.generateCoverPage(
                        recordInfo = recordInfo,
                        cardiologist = service.laudist.value,
                        comments = service.ecgReportComments.value,
                        conclusion = service.ecgReportConclusion.value,
                        results = service.ecgReportSelectedParameters.value.values.toList(),
                        fromRetry = true,
                    )
                }
                is EcgReportPageViewState.Waveform.MiniHolter -> {
                    // A lead name that cannot be parsed aborts the retry before deletion, leaving
                    // the page as it was.
                    val lead = EcgLead.parseOrNull(leadName) ?: run {
                        emitNotification(EcgAnalysisViewModelNotifications.FailedToGeneratePdfPage)
                        return
                    }
                    service.deleteEcgReportPage(page)
                    service.addEcgReportMiniholterDataFromIndexes(
                        indexes = downSampledAbsoluteIndexes,
                        lead = lead,
                        speed = speed,
                        gain = gain,
                        chartLines = chartLines,
                        orientation = orientation,
                        fromRetry = page,
                    )
                }
                is EcgReportPageViewState.Waveform.Parallel -> {
                    // The return inside map is a non-local return from tryAgainPage, so one
                    // unparsable lead name aborts the whole retry. toSet then drops any repeated
                    // leads.
                    val leads = leadsNames.map {
                        EcgLead.parseOrNull(it) ?: run {
                            emitNotification(EcgAnalysisViewModelNotifications.FailedToGeneratePdfPage)
                            return
                        }
                    }.toSet()
                    service.deleteEcgReportPage(page)
                    service.addEcgReportParallelDataFromIndexes(
                        indexes = downSampledAbsoluteIndexes,
                        leads = leads,
                        speed = speed,
                        gain = gain,
                        orientation = orientation,
                        fromRetry = page,
                    )
                }

                is EcgReportPageViewState.Hrv -> {
                    // HRV pages have no parse step, so they are always deleted and rebuilt.
                    service.deleteEcgReportPage(page)
                    service.addEcgReportHrvDataFromIndexes(
                        indexes = absoluteIndexes,
                        step = histogramStep,
                        minimumHeartRate = minimumHeartRate,
                        meanHeartRate = meanHeartRate,
                        maximumHeartRate = maximumHeartRate,
                        fromRetry = page,
                    )
                }
            }
        }
    }

    override fun updatePageNumber(fromPage: Int, toPage: Int) {
        service.updateEcgReportPageNumber(fromPage, toPage)
    }

    /**
     * Returns at once, and the write happens in a coroutine launched in the scope.
     */
    override fun saveAsImage(byteArray: ByteArray, outputPath: Path) {
        scope.launch {
            savingImage.update { true }
            try {
                // Okio's sink replaces any existing file at the path, and use closes the buffered
                // sink even if the write throws.
                fileSystem.sink(outputPath).buffer().use { sink ->
                    sink.write(byteArray)
                }
                emitNotification(EcgAnalysisViewModelNotifications.PdfPageSavedAsImage)
                // If opening the file throws, the saved notification has already been sent, so the
                // failure notification follows it.
                resourceOpener.openFile(outputPath)
            } catch (e: Exception) {
                logger.d { "Failed to save pdf page as image. Error: ${e.message}" }
                emitNotification(EcgAnalysisViewModelNotifications.FailedToSavePdfPageAsImage)
            } finally {
                // Runs on success and on failure, so the flag never stays true after a save
                // attempt ends.
                savingImage.update { false }
            }
        }
    }
}
