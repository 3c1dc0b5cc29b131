/*
 * Builds oscillometry chart data from a successful blood-pressure calculation. With a factor of 1
 * or less, the three series pass through unchanged at 600 Hz. Otherwise each series is low-pass
 * filtered and thinned to every factor-th sample. The sampling rate and the systolic, mean and
 * diastolic indexes are divided by the same factor, so markers keep pointing at the matching
 * samples.
 */
package vet.inpulse.app.shared.nibp.charts

import kotlin.math.roundToInt

import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.sigproc.filters.IIR
import vet.inpulse.sigproc.filters.IIR_TYPE
import vet.inpulse.sigproc.filters.SimpleFilter

fun NibpCalculatorOutput.Success.toOscillometryChart(downsamplingFactor: Int = 1): OscillometryChartData {
    val oldFs = 600f
    // A factor of 1 or less, including zero or negative values, skips resampling, which also keeps
    // every division below away from zero.
    return if (downsamplingFactor > 1) {
        OscillometryChartData(
            oscillometry = oscillometry.downsampleWithFilter(
                factor = downsamplingFactor,
                originalFs = oldFs
            ),
            envelope = envelope.downsampleWithFilter(
                factor = downsamplingFactor,
                originalFs = oldFs
            ),
            deflation = deflation.downsampleWithFilter(
                factor = downsamplingFactor,
                originalFs = oldFs
            ),
            samplingRate = oldFs / downsamplingFactor,
            bloodPressureIndexes = bloodPressureIndexes.downsample(downsamplingFactor),
            procedureDuration = procedureDuration,
            deflationDuration = deflationDuration,
            meanSlope = meanSlope,
        )
    } else {
        OscillometryChartData(
            oscillometry = oscillometry,
            envelope = envelope,
            deflation = deflation,
            samplingRate = oldFs,
            bloodPressureIndexes = bloodPressureIndexes,
            procedureDuration = procedureDuration,
            deflationDuration = deflationDuration,
            meanSlope = meanSlope,
        )
    }
}


private fun <T : Any?> List<T>.downsample(factor: Int): List<T> {
    // Keeps indexes 0, factor, 2·factor and so on; with factor 3, a list of 7 keeps indexes 0, 3
    // and 6.
    return this.filterIndexed { idx, _ -> idx % factor == 0 }
}

private fun List<Float>.downsampleWithFilter(factor: Int, originalFs: Float): List<Float> {
    if (this.isEmpty()) return this
    // The cutoff sits at the new Nyquist frequency: factor 4 gives 600 / 4 / 2 = 75 Hz.
    val filterFreq = originalFs / factor / 2f
    val coeff = IIR.butter(
        order = 2,
        fc1 = filterFreq,
        fc2 = filterFreq,
        fs = originalFs.roundToInt(),
        filter = IIR_TYPE.LOW_PASS
    )
    val filter = SimpleFilter(originalFs.roundToInt(), coeff)
    // One filter is fed every sample in sequence, and thinning happens only after filtering.
    return this.map { filter.filterData(it) }.downsample(factor)
}

private fun BloodPressureIndexes.downsample(factor: Int): BloodPressureIndexes {
    // Integer division floors the indexes: a systolic index of 1003 with factor 4 becomes 250,
    // which is where the kept sample 1000 now sits.
    return this.copy(
        systolic = BloodPressureIndex.Systolic(systolic.value / factor),
        mean = BloodPressureIndex.Mean(mean.value / factor),
        diastolic = BloodPressureIndex.Diastolic(diastolic.value / factor)
    )
}
