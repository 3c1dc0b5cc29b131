/*
 * Derives heart-rate-variability points from the current waveform record, builds HRV report pages
 * from them and keeps the ordered list of report pages in ecgReportPages. hrvData is computed
 * eagerly on a background scope. addEcgReportHrvDataFromIndexes filters those points to an
 * absolute index range and streams page states from the PDF service into
 * updateEcgReportPagesWithNewValue. That method merges each state by key and then renumbers every
 * page. Deleting and swapping pages only rewrite page numbers and re-sort the list.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.uuid.Uuid
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.utils.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.shared.models.PageOrientation
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class EcgAnalysisServiceImpl :
    EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification>,
    KoinComponent {
    /**
     * Resolved from Koin once, when the instance is created.
     */
    private val reportPdfService: EcgReportPdfService = get()

    /**
     * The SupervisorJob keeps one failed launch from cancelling the other launches or the eager
     * sharing of hrvData.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * The outer list follows the order of record.waveforms. A null record gives an empty list, and
     * a waveform with no detected QRS complexes gives an empty inner list.
     */
    override val hrvData: StateFlow<List<List<HrvPoint>>> = minimalRecordService.waveformRecord.map { record ->
        record?.let {
            record.waveforms.map { waveform ->
                with(waveform.signal.resampled(Constants.Analysis.HRV_SAMPLE_RATE_HERTZ)) {
                    // The detector gets a one-element list of sample rates, and only its first
                    // result is used.
                    findQrsComplexes(value, listOf(sampleRateHz))
                        .firstOrNull()
                        ?.computeHrvData(value, sampleRateHz.toFloat())
                        ?: emptyList()
                }
            }
        } ?: emptyList()
    }.toStateFlow(
        scope = scope,
        sharingStarted = SharingStarted.Eagerly,
        initialValue = emptyList<List<HrvPoint>>()
    )

    override fun addEcgReportHrvDataFromIndexes(
        absoluteIndexes: IntRange,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        page: Int
    ) {
        // Without record info or any waveform sizes, nothing is built and the call returns
        // silently.
        val recordInfos = this.ecgAnalysisRecordInfo.value ?: return
        val waveformsInfos = this.waveformsInfos.value
        if (waveformsInfos.waveformsSizes.isEmpty()) {
            return
        }

        // Runs asynchronously, so the caller returns before any page is produced.
        scope.launch {
            // The waveform index into hrvData is reused for absoluteStartIndexes, so both lists
            // must line up in the same order.
            val hrvSamples = hrvData.value.mapIndexed { waveformIndex, hrvPoints ->
                val waveformAbsoluteFirstIndex =
                    waveformsInfos.absoluteStartIndexes[waveformIndex]
                hrvPoints.filter { hrvPoint ->
                    val absoluteIndex = convertRelativeIndexToAbsoluteIndex(
                        waveformAbsoluteFirstIndex,
                        hrvPoint.rIndex
                    )
                    // IntRange is inclusive at both ends.
                    absoluteIndex in absoluteIndexes
                }
            }
            // Each emitted page state is merged into ecgReportPages as soon as it arrives.
            reportPdfService.addHrvPageAndBuildPdf(
                analysisIntervalIndexes = absoluteIndexes,
                hrvData = hrvSamples,
                histogramStep = histogramStep,
                minimumHeartRate = minimumHeartRate,
                meanHeartRate = meanHeartRate,
                maximumHeartRate = maximumHeartRate,
                recordInfos = recordInfos,
                recordWaveformsInfos = waveformsInfos,
                orientation = PageOrientation.LANDSCAPE,
                atPage = page
            ).collect { updateEcgReportPagesWithNewValue(it) }
        }
    }

    private fun updateEcgReportPagesWithNewValue(newValue: EcgReportPageViewState) {
        // A cover page is always moved to the front, and every earlier cover page is dropped.
        if (newValue is EcgReportPageViewState.CoverPage) {
            ecgReportPages.update {
                listOf(newValue) + it.filter { page -> page !is EcgReportPageViewState.CoverPage }
            }
        }
        else {
            ecgReportPages.update { old ->
                val oldAtSamePage = old.firstOrNull { it.key == newValue.key }
                // An unseen key is appended at the end.
                if (oldAtSamePage == null) {
                    old + newValue
                } else {
                    // An entry with the same key keeps its old content and position data but takes
                    // the new status, and stays at its place in the list.
                    old.filter { it.key != newValue.key || it === oldAtSamePage }
                        .map { if (it === oldAtSamePage) oldAtSamePage.withStatus(newValue.status) else it }
                }
            }
        }

        // reassign pages
        ecgReportPages.update { old ->
            var currentPage = 0
            // Each Generated entry with N images becomes N entries of one image, numbered
            // consecutively; every other entry takes one number. For example, a cover with two
            // images followed by a pending entry becomes pages 0, 1 and 2.
            old.flatMap {
                val status = it.status
                if (status is EcgReportPageViewState.Status.Generated) {
                    status.pageImages.mapIndexed { index, image ->
                        val page = currentPage++
                        it.copy(
                            status = status.copy(pageImages = listOf(image)),
                            page = page,
                            newKey = when (it) {
                                is EcgReportPageViewState.CoverPage -> {
                                    // The first split cover keeps its key, so later states with
                                    // that key still match it. Extra cover pages get random keys,
                                    // and non-cover entries pass null.
                                    if (index == 0) {
                                        it.key
                                    } else {
                                        Uuid.random()
                                    }
                                }

                                else -> null
                            }
                        )
                    }
                } else {
                    // An entry that is not yet generated still reserves one page number.
                    listOf(it.copy(status = status, page = currentPage++))
                }
            }.sortedBy { it.page }
        }
    }

    override fun deleteEcgReportPage(page: Int) {
        ecgReportPages.update { pages ->
            val pageToDelete = pages.first { it.page == page }
            pages.filter { it.page != pageToDelete.page }
                .map { if (it.page > pageToDelete.page) it.withPage(it.page - 1) else it }
                .sortedBy { it.page }
        }
    }

    override fun updateEcgReportPageNumber(fromPage: Int, toPage: Int) {
        // swap the page numbers of the two pages
        ecgReportPages.update { pages ->
            pages.map { page ->
                when (page.page) {
                    // When fromPage equals toPage, this branch matches first and the page keeps
                    // its number.
                    fromPage -> page.withPage(toPage)
                    toPage -> page.withPage(fromPage)
                    else -> page
                }
            }.sortedBy { it.page }
        }
    }
}
