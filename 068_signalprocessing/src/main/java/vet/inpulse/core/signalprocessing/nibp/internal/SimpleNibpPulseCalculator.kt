package vet.inpulse.core.signalprocessing.nibp.internal

import vet.inpulse.core.models.record_data.NibpPulseInfo
import vet.inpulse.core.signalprocessing.math_utils.getDeltas
import vet.inpulse.core.signalprocessing.math_utils.lowPassSignal
import vet.inpulse.math.findPeaks
import vet.inpulse.math.stddev

/**
 * This class finds pulse peaks in oscillometry data.
 *
 * First, it filters the signal (low pass at 1.6 Hz) to filter out noise.
 * Then, it finds peaks in the non-negative part of the filtered signal and calculates
 * the average, standard deviation and relative standard deviation of the distances between peaks.
 *
 * @param fs Signal's sample rate in Hertz (Hz).
 */
internal class SimpleNibpPulseCalculator(private val fs: Int) : NibpPulseCalculator {

    override fun calculatePulsePeaks(
        oscillometryData: FloatArray, offset: Int, length: Int,
    ): NibpPulseInfo {

        // filter
        val filtered = FloatArray(oscillometryData.size)
        // The whole array is filtered before the window is taken, so samples outside
        // offset..offset+length still affect the filtered values inside it.
        lowPassSignal(oscillometryData, dest = filtered, fs = fs, filterFreq = 1.6f, order = 2)

        // find peaks
        val inputToFindPeaks = DoubleArray(length) { i -> filtered[i + offset].coerceAtLeast(0f).toDouble() }
        val peaks = findPeaks(inputToFindPeaks)
            .map { IndexedValue(it.index, it.value) }
            .sortedBy { it.index }

        // calculate peaks avg and std
        val deltaPeaks = peaks.map { it.index }.getDeltas()
        val peaksAverage = if (deltaPeaks.isNotEmpty()) deltaPeaks.average().toFloat() else 0f
        val peaksStd =
            if (deltaPeaks.isNotEmpty()) stddev(deltaPeaks.map { it.toFloat() }.toFloatArray())
            else 0f
        // rsd is std divided by avg, a unitless ratio. For example, a std of 5 with an average
        // spacing of 100 samples gives 0.05.
        val rsd = if (deltaPeaks.isNotEmpty()) peaksStd / peaksAverage else 0f

        return NibpPulseInfo(
            peaks = peaks,
            average = peaksAverage,
            std = peaksStd,
            rsd = rsd,
            filteredData = filtered,
            inputToFindPeaks = inputToFindPeaks
        )
    }
}
