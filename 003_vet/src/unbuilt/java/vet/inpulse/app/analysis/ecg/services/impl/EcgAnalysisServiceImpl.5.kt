/*
 * Counts R peaks inside a selection, resamples a signal by linear interpolation, and averages
 * beats into one complex. The count first converts the per-waveform R indexes in `rIndexes` to
 * absolute positions using the waveform start indexes. Averaging aligns equal-length windows on
 * each R index.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.math.roundToInt
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.utils.convertToAbsoluteIndexes
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.signalprocessing.math_utils.Averages
import vet.inpulse.math.asData
import vet.inpulse.math.linearInterpolate

class EcgAnalysisServiceImpl : EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification>,
    KoinComponent {
    override val rIndexes: StateFlow<List<List<Int>>>
    override fun getNumberOfComplexesInSelection(absoluteIndexes: IntRange): Int {
        val rAbsoluteIndexes = convertToAbsoluteIndexes(
            rIndexes.value,
            waveformsInfos.value.absoluteStartIndexes
        )
        // Both ends of the range are inclusive.
        return rAbsoluteIndexes.count { it <= absoluteIndexes.last && absoluteIndexes.first <= it }
    }
    // Resamples the data by linear interpolation to the scaled length
    fun resample(data: FloatArray, resampleFactor: Float): FloatArray {
        // For example, 100 samples with factor 1.5 give 150 samples.
        val targetSize = (data.size * resampleFactor).roundToInt()
        return asData(data).toDoubleArray().linearInterpolate(targetSize).map { it.toFloat() }
            .toFloatArray()
    }
    fun averageComplexes(data: FloatArray, rIndexes: List<Int>): FloatArray {
        // With fewer than two R indexes the input is returned unchanged.
        if (rIndexes.size < 2) return data
        // Assuming there are NO overlapping beats
        val sR1 = rIndexes.sorted().first()
        val RnE = data.size - rIndexes.sorted().last()
        // Each window spans the earliest R offset before its R and the tail after the last R. For
        // size 100 with R at 20 and 60, the windows are [0,60) and [40,100).
        val cuts = rIndexes.sorted().map { data.sliceArray(it - sR1 until it + RnE) }
        // This buffer is reused for each output sample, holding that sample from every window.
        val singleComplexData = FloatArray(cuts.size)
        return FloatArray(sR1 + RnE) { index ->
            cuts.indices.forEach { singleComplexData[it] = cuts[it][index] }
            Averages.getArithmeticMean(singleComplexData)
        }
    }
}
