/*
 * Collects the detected pulse peaks and their interval statistics, from which a per-minute pulse
 * rate is derived.
 */
package vet.inpulse.core.models.record_data

import kotlin.collections.IndexedValue
import kotlin.math.roundToInt

data class NibpPulseInfo(
    val peaks: List<IndexedValue<Double>>,
    val average: Float,
    val std: Float,
    val rsd: Float,
    val filteredData: FloatArray,
    val inputToFindPeaks: DoubleArray
) {
    /**
     * Treats average as samples per beat, so fs 100 and average 80 give 60·100/80 = 75 bpm; a
     * non-positive average yields null.
     */
    fun pulsePerMinute(fs: Int): PulsePerMinute? =
        if (average > 0) PulsePerMinute((60 * fs / average).roundToInt()) else null
}
