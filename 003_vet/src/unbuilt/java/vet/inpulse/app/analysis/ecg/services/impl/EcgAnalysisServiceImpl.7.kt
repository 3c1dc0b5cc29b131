/*
 * Manages ECG analysis state held in MutableStateFlows: it selects and deletes morphology analysis
 * managers, toggles R peaks when the user clicks a sample, and stores manually entered HRV heart
 * rates. A click arrives as an absolute index across all waveforms and is split into a waveform
 * index and a relative index before it is matched against managers or R indexes. Clicking an
 * existing R peak removes it, and clicking elsewhere inserts one at a nearby local minimum of the
 * selected lead. Editing R peaks clears the manual-edit flag, while typing a heart rate sets it.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.abs
import kotlin.time.Duration.Companion.milliseconds
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.utils.findWaveformIndexAndRelativeIndex
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.findZeroCrossingIndices
import vet.inpulse.app.shared.utils.signal.toSampleIndexes
import vet.inpulse.math.diff
import vet.inpulse.shared.log.LoggerInterface

class EcgAnalysisServiceImpl : EcgAnalysisService, KoinComponent,
    NotificationProducer<EcgAnalysisHandlerNotification> {
    internal val logger: LoggerInterface = getLoggerFactory().createLogger()

    /**
     * Waveforms indexed by waveform index; getWaveformData reads one lead from them.
     */
    private val processedData = MutableStateFlow<List<AnalysisWaveform>>(emptyList())

    // Set when the HRV heart rates are edited manually
    private val _isHrvManuallyEdited = MutableStateFlow(false)





    /* --------------------------------------------------------------------------------------------
     * Morphology analysis section
     */
    override fun resetMorphologyAnalysisState() {
        getMorphologyAnalysisState().update { EcgMorphologyAnalysisState.Idle }
    }

    override fun deleteMorphologyAnalysis(analysisNumber: Int) {
        val analysisManager = getMorphologyAnalysesManagers().value[analysisNumber]
        // The manager is disposed before it is removed from the map.
        analysisManager?.dispose()
        getMorphologyAnalysesManagers().update { map ->
            map.remove(analysisNumber)
        }
        // Select the last remaining analysis, if any
        getSelectedMorphologyAnalysisManager().update {
            // Reads the map after the removal above, so the deleted manager can no longer be
            // chosen; with no analyses left the selection becomes null.
            getMorphologyAnalysesManagers().value.values.lastOrNull()
        }
    }

    override fun selectMorphologyAnalysis(analysisNumber: Int) {
        getSelectedMorphologyAnalysisManager().update {
            // An unknown analysis number clears the selection.
            getMorphologyAnalysesManagers().value[analysisNumber]
        }
    }

    override fun selectMorphologyAnalysisFromIndex(absoluteIndex: Int) {
        // Cleared first so that a click matching no manager leaves nothing selected.
        getSelectedMorphologyAnalysisManager().update { null }
        val waveformsInfos = getWaveformsInfos().value
        val selectedManager =
            getMorphologyAnalysesManagers().value.values.firstOrNull { manager: EcgMorphologyAnalysisManager ->
                val (waveformIndex, relativeIndex) = findWaveformIndexAndRelativeIndex(
                    waveformsSizes = waveformsInfos.waveformsSizes,
                    absoluteIndex = absoluteIndex
                )
                // The clicked index must belong to the manager's waveform
                if (waveformIndex != manager.waveformIndex) {
                    return@firstOrNull false
                }
                // Matches only when the relative index lies in the manager's range on its own
                // waveform; the first such manager wins.
                relativeIndex in manager.relativeIndexes
            }
        getSelectedMorphologyAnalysisManager().update { selectedManager }
    }

    override fun getMorphologyAnalysisIndexes(
        analysisNumber: Int,
    ): IntRange? {
        val manager = getMorphologyAnalysesManagers().value[analysisNumber]
        return manager?.relativeIndexes
    }

    // Differences between consecutive samples
    fun FloatArray.derivative(): FloatArray {
        // Fewer than two samples give an empty array; for example, [1, 4, 2] gives [3, -2].
        if (this.size < 2) return FloatArray(0)
        val result = FloatArray(this.size - 1)
        for (i in result.indices) {
            result[i] = this[i + 1] - this[i]
        }
        return result
    }

    /**
     * Safely gets ECG data for a specific waveform, respecting the currently selected lead.
     */
    private fun getWaveformData(waveformIndex: Int): FloatArray? {
        val currentProcessedData = processedData.value
        if (waveformIndex !in currentProcessedData.indices) {
            logger.w { "getWaveformData was called with invalid waveformIndex: $waveformIndex" }
            return null
        }

        val targetWaveform = currentProcessedData[waveformIndex]
        val selectedLead = getHrvSelectedLead().value
        // Returns null if the waveform has no data for the selected lead.
        return targetWaveform.data[selectedLead]
    }


    override fun updateRIndex(absoluteIndex: Int) {
        // Any R peak edit resets the manual-edit flag, unlike the heart rate setters below.
        _isHrvManuallyEdited.update { _ -> false }
        val waveformsInfos = getWaveformsInfos().value
        val (waveformIndex, relativeIndex) = findWaveformIndexAndRelativeIndex(
            waveformsSizes = waveformsInfos.waveformsSizes,
            absoluteIndex = absoluteIndex
        )
        val samplingFrequency = waveformsInfos.samplingFrequencies[waveformIndex].toFloat()
        val minimumDistanceSamples = toSampleIndexes(50.milliseconds, samplingFrequency)
        // The tolerance is twice the 50 ms distance; for example, if that converts to 50 samples,
        // any R index within 100 samples of the click counts as a hit.
        val deletionRegionIndexes = minimumDistanceSamples * 2
        // Find a r peak in the deletion region around the clicked index
        val nearestBeatIndex = getRIndexes().value[waveformIndex]
            .filter { beatIndex ->
                abs(beatIndex - relativeIndex) <= deletionRegionIndexes
            }.minByOrNull {
                // If several peaks fall within the tolerance, the closest one to the click is
                // deleted.
                abs(it - relativeIndex)
            }
        var beatFound = true
        // if nearest beat is null, we need to compute the local minima
        if (nearestBeatIndex != null) { deleteRIndex(waveformIndex = waveformIndex, relativeIndex = nearestBeatIndex); return }
        val waveformData = getWaveformData(waveformIndex = waveformIndex)
        if (waveformData == null) { return }
        val searchRegionSamples = toSampleIndexes(40.milliseconds, samplingFrequency)
        val searchStart = maxOf(0, relativeIndex - searchRegionSamples / 2)
        // The window spans about 40 ms centred on the click and is clamped to the signal bounds;
        // for example, with 40 samples and a click at index 10, it spans samples 0 to 30.
        val searchEnd = minOf(waveformData.size - 1, relativeIndex + searchRegionSamples / 2)
        val localRegionData = waveformData.sliceArray(searchStart..searchEnd)
        // If the region is too small (edge of signal), do nothing
        if (localRegionData.size < 3) { return }
        val derivative = localRegionData.diff(n = 1)
        if (derivative.isEmpty()) { return }
        // Keeps only the negative entries from findZeroCrossingIndices and uses their absolute
        // values as positions in the derivative, which is local to the window.
        val minimaIndexes = findZeroCrossingIndices(nums = derivative).filter { it < 0 }.map { abs(it) }
        if (minimaIndexes.isEmpty()) { beatFound = false }
        // If no minimum is found, the peak is inserted at the clicked index itself.
        var bestG = relativeIndex
        if (beatFound) {
            // Shifts window-local positions back to waveform-relative indexes so they can be
            // compared with the click.
            val absoluteMinimaIndexes = minimaIndexes.map{ it + searchStart }
            // The minimum closest to the click is chosen; the list is non-empty here because
            // beatFound is true.
            bestG = absoluteMinimaIndexes.minByOrNull { abs(it - relativeIndex) }!!
        }
        // Insert the new r index
        insertRIndex(waveformIndex = waveformIndex, relativeIndex = bestG)
    }

    /**
     * Each heart rate setter marks the HRV values as manually edited before storing the value.
     */
    override fun updateMinHeartRate(minHeartRate: Int) { _isHrvManuallyEdited.update { _ -> true }; getHrvMinimumHeartRate().update { _ -> minHeartRate } }

    override fun updateMeanHeartRate(meanHeartRate: Int) { _isHrvManuallyEdited.update { _ -> true }; getHrvMeanHeartRate().update { _ -> meanHeartRate } }

    override fun updateMaxHeartRate(maxHeartRate: Int) { _isHrvManuallyEdited.update { _ -> true }; getHrvMaximumHeartRate().update { _ -> maxHeartRate } }
}
