package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.MutableStateFlow
import vet.inpulse.core.acquisition.acquisitionLogModule
import vet.inpulse.core.acquisition.configureOnlineEcgFilter
import vet.inpulse.core.acquisition.toPatientFromEcgDetector
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.core.signalprocessing.ecg.onlinedetector.OnlineEcgDetector
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.EcgLeadData
import vet.inpulse.sigproc.filters.CombinedFilter

/**
 * Online ECG filter: one [CombinedFilter] per channel, configured for the sampling rate and the
 * utility frequency. Each call filters one multi-channel sample into a new [EcgLeadData].
 */
internal class EcgFilter(numChannels: Int, fs: Float, utilityFrequency: UtilityFrequency) {
    /**
     * Every channel gets its own filter, so no filter state is shared between channels. The rate
     * is truncated to whole hertz: 499.9 becomes 499.
     */
    private val filters: List<CombinedFilter> = List(numChannels) { configureOnlineEcgFilter(fs.toInt(), utilityFrequency) }

    fun process(samples: EcgLeadData): EcgLeadData {
        // Channels beyond the filtered ones (and the 3 slots EcgLeadData needs) stay 0.
        val out = FloatArray(maxOf(samples.array.size, filters.size, 3))
        filters.forEachIndexed { index, filter ->
            if (index < samples.array.size) out[index] = filter.filterData(samples.array[index])
        }
        return EcgLeadData(out)
    }
}

/**
 * R peak detection on one lead of the filtered ECG with [OnlineEcgDetector]. The detector restarts
 * when the lead index changes, since its state built on the old lead would mix two signals.
 */
internal class PeakDetector(species: KnownSpecies, fs: Float) {
    private val logger: LoggerInterface = acquisitionLogModule.getLogger(this::class)
    private val detector = OnlineEcgDetector(species.toPatientFromEcgDetector(), fs.toInt())
    private var lastLeadIndex: Int? = null

    fun process(filteredData: EcgLeadData, leadIndex: Int): Boolean {
        // The first call only records the lead; the detector is reset only on an actual change.
        if (lastLeadIndex != null && lastLeadIndex != leadIndex) {
            logger.i { "changing lead index from $lastLeadIndex to $leadIndex. Resetting the detector" }
            detector.reset()
        }
        lastLeadIndex = leadIndex
        // leadIndex must be a valid channel of filteredData.
        return detector.addSample(filteredData[leadIndex])
    }

    fun reset() = detector.reset()
}

/**
 * Estimates the ECG sampling rate from the sample timestamps (epoch ms) and publishes it in
 * [output]. An estimate covers at least [windowMs] of timestamps; one far from the nominal rate
 * (below half or above twice) is dropped, and a timestamp going backwards restarts the window.
 */
internal class SamplingRateEstimator(
    private val output: MutableStateFlow<Float>,
    private val nominalSamplingRate: Float,
    private val windowMs: Long = 10_000,
) {
    private val logger: LoggerInterface = acquisitionLogModule.getLogger(this::class)
    private var firstTimestamp = -1L
    private var count = 0L

    fun reportSample(timestamp: Long) {
        // The first sample, or one older than the window start, becomes the new window start and
        // is not counted.
        if (firstTimestamp < 0 || timestamp < firstTimestamp) {
            firstTimestamp = timestamp
            count = 0
            return
        }
        // count holds the intervals after the start sample. At 500 Hz with samples every 2 ms,
        // after 10 000 ms count is 5000, and 5000 * 1000 / 10 000 gives 500.
        count++
        val elapsed = timestamp - firstTimestamp
        if (elapsed < windowMs) return
        val estimate = count * 1000f / elapsed
        // Both bounds are kept: a nominal 500 accepts 250 to 1000.
        if (estimate in nominalSamplingRate / 2..nominalSamplingRate * 2) {
            output.value = estimate
        } else {
            logger.d { "discarding sampling rate estimate $estimate (nominal $nominalSamplingRate)" }
        }
        // The last sample of a window starts the next one, so no interval is counted twice.
        firstTimestamp = timestamp
        count = 0
    }
}
