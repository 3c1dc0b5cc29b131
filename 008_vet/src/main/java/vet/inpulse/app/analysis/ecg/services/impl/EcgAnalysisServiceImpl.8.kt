package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.app.shared.services.calculateRIndexes
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.analysis.ecg.findWaveformIndexAndRelativeIndex
import vet.inpulse.app.shared.utils.toSigProcSpecies
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.KnownSpecies
import kotlin.math.roundToInt
import kotlin.ranges.IntRange
import kotlin.uuid.Uuid

class EcgAnalysisServiceImpl(
    private val analysisId: Uuid,
    internal val reportPdfService: EcgReportPdfManager,
    internal val species: KnownSpecies,
    private val scope: CoroutineScope,
    internal val processedData: MutableStateFlow<List<AnalysisWaveform>>,
    private val waveformsInfos: MutableStateFlow<AnalysisWaveformsInfos>,
    internal val _unsortedRIndexes: MutableStateFlow<List<List<Int>>>,
) : EcgAnalysisService, NotificationProducer<EcgAnalysisHandlerNotification>, KoinComponent {

    /**
     * Detects the R indexes of the given lead inside the HRV selection (or the whole record
     * when nothing is selected), replacing the previous R indexes of that range.
     */
    override fun detectRIndexes(lead: EcgLead) {
        // Detection runs in the service scope, so this call returns before the new R indexes are
        // published.
        scope.launch {
            hrvSelectedLead.update { lead }
            val infos = waveformsInfos.value
            val waveformsSizes = infos.waveformsSizes
            // With no HRV selection the range starts at sample 0 and ends at totalSamples,
            // covering every waveform.
            val absoluteIndexes = hrvSelectionAbsoluteIndexes.value ?: IntRange(0, infos.totalSamples)
            val (firstWaveformIndex, firstRelativeIndex) =
                findWaveformIndexAndRelativeIndex(waveformsSizes, absoluteIndexes.first)
            val (lastWaveformIndex, lastRelativeIndex) =
                findWaveformIndexAndRelativeIndex(waveformsSizes, absoluteIndexes.last)
            // Only waveforms between the first and last selected waveform change; the others keep
            // their indexes as they are.
            val newRIndexes = rIndexes.value.mapIndexed { waveformIndex, indexes ->
                val changeWaveform = waveformIndex in firstWaveformIndex..lastWaveformIndex
                // The first waveform starts at the selection's relative start, later ones at 0,
                // and all but the last run to their final sample. If sizes are [1000, 1000] and
                // 800..1200 maps to (0, 800) and (1, 200), the ranges are 800..999 and 0..200.
                val firstIndex = if (waveformIndex == firstWaveformIndex) firstRelativeIndex else 0
                val lastIndex = if (waveformIndex == lastWaveformIndex) lastRelativeIndex
                else waveformsSizes[waveformIndex] - 1
                indexes.toMutableList().apply {
                    if (changeWaveform) {
                        // Old indexes inside the range are dropped first, so a second detection
                        // replaces them instead of adding duplicates.
                        removeAll { it in firstIndex..lastIndex }
                        val processedWaveform = processedData.value[waveformIndex]
                        // getValue throws if this waveform has no data for the lead.
                        val croppedData = processedWaveform.data.getValue(lead)
                            .filterIndexed { index, _ -> index in firstIndex..lastIndex }
                            .toFloatArray()
                        // Detected indexes are relative to the cropped data, shift them back to the waveform
                        val rRelativeIndexes = calculateRIndexes(
                            croppedData,
                            species.toSigProcSpecies(),
                            processedWaveform.samplingFrequency.roundToInt()
                        ).map { it + firstIndex }
                        // New indexes are appended after the kept ones, so the list is not sorted.
                        addAll(rRelativeIndexes)
                    }
                }
            }
            _unsortedRIndexes.update { newRIndexes }
        }
    }

    /**
     * Custom ECG Report first page.
     */


    private var generateCoverPageJob: Job? = null
    /**
     * Generate a custom first page pdf for the ecg
     * */
    override fun generateCoverPage(
        recordInfos: EcgAnalysisRecordInfos,
        cardiologist: Cardiologist?,
        reportComments: String,
        reportConclusion: String,
        reportParameters: List<EcgReportParameter>?
    ) {
        // Cancelling the previous job keeps an older, slower build from emitting pages after a
        // newer request.
        generateCoverPageJob?.cancel()
        generateCoverPageJob = scope.launch {
            reportPdfService.buildCoverPagePdf(
                analysisId = analysisId,
                infos = recordInfos,
                cardiologist = cardiologist,
                reportComments = reportComments,
                reportConclusion = reportConclusion,
                reportParameters = reportParameters
            ).collectLatest { collectCoverPage(this@EcgAnalysisServiceImpl, it) }
        }
    }
}
