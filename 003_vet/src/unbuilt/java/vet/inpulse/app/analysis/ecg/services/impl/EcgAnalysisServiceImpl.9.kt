/*
 * Recomputes R-peak indexes for one ECG lead over a selected sample range, and builds the report
 * cover page PDF; both run as coroutines on a background scope. detectRIndexes turns the absolute
 * selection into per-waveform relative ranges. It drops the stored R indexes inside that range,
 * reruns detection on the lead's processed samples and publishes the result to _unsortedRIndexes.
 * generateCoverPage cancels any running generation and builds CoverPage data, skipping work when
 * that data equals the cached copy. It then collects PDF updates into _coverPagePdf.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import vet.inpulse.app.acquisition.shared.services.impl.create
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.utils.findWaveformIndexAndRelativeIndex
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.services.calculateRIndexes
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.toSigProcSpecies
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.pdfBuilder.shared.models.CoverPage
import kotlin.math.roundToInt

// ECG analysis service implementation: R-peak detection for a selected lead and the generation
// of the ECG report cover page.
// Members declared elsewhere in this class that this code uses:
//   val stringsRepository: StringsRepository
//   val staticData: StaticDataDBConnector
//   val waveformsInfos: MutableStateFlow<AnalysisWaveformsInfos>
//   val processedData: MutableStateFlow<List<AnalysisWaveform>>
//   val hrvSelectedLead: MutableStateFlow<EcgLead>
//   val hrvSelectionAbsoluteIndexes: MutableStateFlow<IntRange?>
//   val rIndexes: StateFlow<List<List<Int>>>
@StabilityInferred(parameters = 0)
public class EcgAnalysisServiceImpl(
    private val reportPdfService: EcgReportPdfService,
    private val species: KnownSpecies,
) : EcgAnalysisService,
    KoinComponent,
    NotificationProducer<EcgAnalysisHandlerNotification> {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other jobs.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Recomputed indexes are appended after the kept ones, so an inner list may not be in
     * ascending order.
     */
    private val _unsortedRIndexes: MutableStateFlow<List<List<Int>>> =
        MutableStateFlow(emptyList())

    override fun detectRIndexes(lead: EcgLead) {
        scope.launch {
            hrvSelectedLead.update { lead }
            val waveformsInfosValue = waveformsInfos.value
            val waveformsSizes = waveformsInfosValue.waveformsSizes
            // With no selection, the range starts at sample 0 and ends at totalSamples.
            val absoluteIndexRange = hrvSelectionAbsoluteIndexes.value ?: IntRange(
                0,
                waveformsInfosValue.totalSamples
            )
            // Maps an absolute sample index to a waveform position and an index within that
            // waveform, based on waveformsSizes.
            val (firstWaveformIndex, firstRelativeIndex) =
                findWaveformIndexAndRelativeIndex(
                    waveformsSizes,
                    absoluteIndexRange.first
                )
            val (lastWaveformIndex, lastRelativeIndex) =
                findWaveformIndexAndRelativeIndex(waveformsSizes, absoluteIndexRange.last)

            // The result has one list per entry of rIndexes.value, in the same order.
            val allWaveformsNewIndexesList = rIndexes.value.mapIndexed { waveformIndex, waveformRIndexes ->
                val changeWaveform = waveformIndex in firstWaveformIndex..lastWaveformIndex
                val firstIndex =
                    if (waveformIndex == firstWaveformIndex) firstRelativeIndex else 0
                // With first = (0, 500), last = (1, 499) and sizes 1000 and 1000, waveform 0 uses
                // 500..999 and waveform 1 uses 0..499.
                val lastIndex = if (waveformIndex == lastWaveformIndex) {
                    lastRelativeIndex
                } else {
                    waveformsSizes[waveformIndex].toInt() - 1
                }
                val indexes = waveformRIndexes.toMutableList()
                if (changeWaveform) {
                    // Old peaks in the range are removed so the recomputed ones replace them
                    // instead of duplicating them.
                    indexes.removeAll {
                        it in firstIndex..lastIndex
                    }
                }
                // Detection runs for every waveform, but results for waveforms outside the
                // selection are dropped at the addAll guard. getValue throws if the waveform has
                // no data for this lead.
                val waveform = processedData.value[waveformIndex]
                val leadData = waveform.data.getValue(lead).filterIndexed { index, _ ->
                    index in firstIndex..lastIndex
                }.toFloatArray()
                val newIndexes = calculateRIndexes(
                    leadData,
                    species.toSigProcSpecies(),
                    waveform.samplingFrequency.roundToInt()
                ).map {
                    // Shifts slice positions back to waveform positions; a peak at 20 in a slice
                    // starting at 500 becomes 520.
                    it + firstIndex
                }

                if (changeWaveform) indexes.addAll(newIndexes)
                indexes
            }
            // The whole list is published in one step after every waveform has been processed.
            _unsortedRIndexes.update {
                allWaveformsNewIndexesList
            }
        }
    }

    /**
     * Holds the running generation so that the next call can cancel it.
     */
    var generateCoverPageJob: Job? = null
    /**
     * Holds the last CoverPage data whose PDF collection ran to completion.
     */
    private val ecgReportCoverPageDataCache: MutableStateFlow<CoverPage?> = MutableStateFlow(null)

    override fun generateCoverPage(
        recordInfos: EcgAnalysisRecordInfos,
        cardiologist: Cardiologist?,
        reportComments: String,
        reportConclusion: String,
        reportParameters: List<EcgReportParameter>?,
        ignoreCache: Boolean
    ) {
        // Cancelling first means only the newest request keeps writing to _coverPagePdf.
        generateCoverPageJob?.cancel()
        generateCoverPageJob = scope.launch {
            val data = CoverPage.create(
                recordInfos,
                staticData,
                cardiologist,
                reportComments,
                reportConclusion,
                reportParameters,
                stringsRepository
            )
            // Interrupt generation if the data is the same as the one already generated
            if (!ignoreCache && data == ecgReportCoverPageDataCache.value) {
                return@launch
            }
            // collectLatest suspends until the PDF flow completes. The cache is updated only after
            // that, so a cancelled run leaves no cache entry and the same data is generated again
            // next time.
            reportPdfService.updateCoverPagePdf(
                data
            ).collectLatest { coverPagePdf ->
                _coverPagePdf.value = coverPagePdf
            }
            ecgReportCoverPageDataCache.update {
                data
            }
        }
    }
}
