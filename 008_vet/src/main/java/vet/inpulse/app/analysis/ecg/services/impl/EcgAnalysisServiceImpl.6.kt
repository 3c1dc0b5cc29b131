package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.analysis.ecg.findWaveformIndexAndRelativeIndex
import vet.inpulse.app.shared.utils.findZeroCrossingIndices
import vet.inpulse.app.shared.utils.signal.toSampleIndexes
import vet.inpulse.math.diff
import vet.inpulse.shared.log.LoggerInterface
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds

// This excerpt shows part of the EcgAnalysisServiceImpl class. It covers morphology
// analysis selection, waveform data access and R-index editing with heart rate updates.
// Members used here that are declared in other parts of the class:
//   val waveformsInfos: MutableStateFlow<AnalysisWaveformsInfos>
//   val morphologyAnalysisState: MutableStateFlow<EcgMorphologyAnalysisState>
//   val morphologyAnalysesManagers: MutableStateFlow<PersistentMap<Int, EcgMorphologyAnalysisManager>>
//   val selectedMorphologyAnalysisManager: MutableStateFlow<EcgMorphologyAnalysisManager?>
//   val hrvSelectedLead: MutableStateFlow<EcgLead>
//   val hrvMinimumHeartRate: MutableStateFlow<Int>
//   val hrvMeanHeartRate: MutableStateFlow<Int>
//   val hrvMaximumHeartRate: MutableStateFlow<Int>
//   val rIndexes: StateFlow<List<List<Int>>>
//   private fun insertRIndex(waveformIndex: Int, relativeIndex: Int)
class EcgAnalysisServiceImpl :
    EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification>,
    KoinComponent {

    private val logger: LoggerInterface = get()

    private val processedData = MutableStateFlow<List<AnalysisWaveform>>(emptyList())
    private val _isHrvManuallyEdited = MutableStateFlow(false)
    private val _unsortedRIndexes = MutableStateFlow<List<List<Int>>>(emptyList())


    override fun resetMorphologyAnalysisState() {
        morphologyAnalysisState.update { EcgMorphologyAnalysisState.Idle }
    }

    override fun deleteMorphologyAnalysis(analysisNumber: Int) {
        val analysisManager = morphologyAnalysesManagers.value[analysisNumber]
        analysisManager?.dispose()
        morphologyAnalysesManagers.update {
            it.remove(analysisNumber)
        }
        // After a deletion, the last remaining manager is selected, or null when none are left.
        selectedMorphologyAnalysisManager.update {
            morphologyAnalysesManagers.value.values.lastOrNull()
        }
    }

    override fun selectMorphologyAnalysis(analysisNumber: Int) {
        selectedMorphologyAnalysisManager.update {
            morphologyAnalysesManagers.value[analysisNumber]
        }
    }

    override fun selectMorphologyAnalysisFromIndex(absoluteIndex: Int) {
        // The selection is cleared first, so it stays null if no manager matches or the require
        // check throws.
        selectedMorphologyAnalysisManager.update { null }
        val waveformsInfos = waveformsInfos.value
        val manager = morphologyAnalysesManagers.value.values.firstOrNull { analysisManager ->
            val (waveformIndex, relativeIndex) = waveformsInfos.waveformsSizes
                .findWaveformIndexAndRelativeIndex(absoluteIndex)

            // This throws instead of skipping when the clicked waveform differs from a manager's
            // waveform, and it can throw for any manager checked before a match is found.
            require(waveformIndex == analysisManager.waveformIndex) {
                "Waveform index $waveformIndex does not match with ${analysisManager.waveformIndex}"
            }

            relativeIndex in analysisManager.relativeIndexes
        }

        selectedMorphologyAnalysisManager.update {
            manager
        }
    }

    override fun getMorphologyAnalysisIndexes(analysisNumber: Int): IntRange? {
        val manager = morphologyAnalysesManagers.value[analysisNumber]
        return manager?.relativeIndexes
    }

    private fun getWaveformData(waveformIndex: Int): FloatArray? {
        val currentProcessedData = processedData.value
        if (waveformIndex !in currentProcessedData.indices) {
            logger.w { "getWaveformData was called with invalid waveformIndex: $waveformIndex" }
            return null
        }
        val targetWaveform = currentProcessedData[waveformIndex]
        val selectedLead = hrvSelectedLead.value
        return targetWaveform.data[selectedLead]
    }

    override fun updateRIndex(absoluteIndex: Int) {
        // R index edits clear the manual flag, while the heart-rate setters below set it.
        _isHrvManuallyEdited.update { false }
        val waveformsInfos = waveformsInfos.value
        val (waveformIndex, relativeIndex) = waveformsInfos.waveformsSizes
            .findWaveformIndexAndRelativeIndex(absoluteIndex)

        val samplingFrequency = waveformsInfos.samplingFrequencies[waveformIndex]
        // The deletion region is twice the 50 ms spacing, so a click up to that far from an
        // existing R index removes it rather than adding a new one.
        val minimumDistanceSamples = 50.milliseconds.toSampleIndexes(samplingFrequency.toFloat())
        val deletionRegionIndexes = minimumDistanceSamples * 2

        // An existing R index close to the clicked position is removed instead of adding a new one
        val nearestIndexToDelete = rIndexes.value[waveformIndex]
            .filter { waveformIndex -> abs(waveformIndex - relativeIndex) <= deletionRegionIndexes }
            .minByOrNull { nearestWaveformIndex -> abs(nearestWaveformIndex - relativeIndex) }

        // A click near an existing R index always deletes the nearest one and returns, so nothing
        // is inserted on that click.
        if (nearestIndexToDelete != null) {
            deleteRIndex(waveformIndex, nearestIndexToDelete)
            return
        }

        // An invalid waveform index or a missing lead ends the edit without inserting anything.
        val waveformData = getWaveformData(waveformIndex) ?: return

        val searchRegionSamples = 40.milliseconds.toSampleIndexes(samplingFrequency.toFloat())

        // The window is centred on the click, about 40 ms wide, and clamped to the waveform
        // bounds. The range is inclusive, so it can hold one sample more than searchRegionSamples.
        val searchStart = max(0, relativeIndex - (searchRegionSamples / 2))
        val searchEnd = min(waveformData.size - 1, relativeIndex + (searchRegionSamples / 2))
        val regionData = waveformData.sliceArray(searchStart..searchEnd)

        // At least 3 samples are needed so the derivative has two entries in which to find a sign
        // change.
        if (regionData.size < 3) {
            return
        }
        val derivative = diff(regionData, 1)
        if (derivative.isEmpty()) {
            return
        }
        // Negative entries mark the derivative zero crossings that are kept as candidates
        val zeroCrossingIndices = findZeroCrossingIndices(derivative)
            .filter { it < 0 }
            .map { index -> abs(index) }

        if (zeroCrossingIndices.isNotEmpty()) {
            val closestToClick = zeroCrossingIndices
                .map { index -> index + searchStart }
                .minBy { index -> abs(index - relativeIndex) }
            insertRIndex(waveformIndex, closestToClick)
        } else {
            // When no candidate crossing is found, the clicked position itself is used.
            insertRIndex(waveformIndex, relativeIndex)
        }
    }

    override fun updateMinHeartRate(minHeartRate: Int) {
        _isHrvManuallyEdited.update { true }
        hrvMinimumHeartRate.update { minHeartRate }
    }

    override fun updateMeanHeartRate(meanHeartRate: Int) {
        _isHrvManuallyEdited.update { true }
        hrvMeanHeartRate.update { meanHeartRate }
    }

    override fun updateMaxHeartRate(maxHeartRate: Int) {
        _isHrvManuallyEdited.update { true }
        hrvMaximumHeartRate.update { maxHeartRate }
    }

    private fun deleteRIndex(waveformIndex: Int, relativeIndex: Int) {
        _unsortedRIndexes.update { listOfRIndex ->
            val toUpdate = listOfRIndex.map { it.toMutableList() }
            toUpdate[waveformIndex].remove(relativeIndex)
            toUpdate
        }
    }

}
