/*
 * Turns each batch of float lists into one HrvParameters value, or null, and emits it to
 * downstream. Every batch is flattened into a single array before statistics, entropy, Poincaré
 * and DFA are computed on it.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.HrvParameters
import vet.inpulse.core.signalprocessing.ecg.DFA
import vet.inpulse.core.signalprocessing.ecg.Entropy
import vet.inpulse.core.signalprocessing.ecg.Poincare
import vet.inpulse.math.mean
import vet.inpulse.math.rmssd
import vet.inpulse.math.stddev

class HrvParametersCollector(
    private val downstream: FlowCollector<HrvParameters?>
) : FlowCollector<List<List<Float>>> {
    override suspend fun emit(value: List<List<Float>>) {
        val newRR = value
        val rrFloatArray = newRR.flatten().toFloatArray()
        // Fewer than three values in total, including an empty batch, emit null rather than
        // parameters.
        val parameters = if (rrFloatArray.size < 3) {
            null
        } else {
            val meanInMs = mean(rrFloatArray)
            val sdnn = stddev(rrFloatArray)
            val rmssdInMs = rmssd(rrFloatArray).toFloat()
            // The tolerance scales with the spread: an sdnn of 50 gives 0.2 * 50 = 10.
            val apEn = Entropy.approximate(2, 0.2 * sdnn, rrFloatArray)
            val poincareData = Poincare.calculateParameters(rrFloatArray)
            // Poincaré results: CVI at index 3, CSI at index 4
            val cvi = poincareData[3]
            val csi = poincareData[4]
            // This is the csi share of the sum: csi 3 and cvi 1 give 3 / 4 = 0.75.
            val sympatheticPercentage = csi / (csi + cvi)

            // The two scale sets fit separate exponents, one over scales 4 to 15 and one over
            // scales 16 to 64.
            val dfaScale1 = intArrayOf(4, 5, 6, 7, 8, 9, 11, 12, 15)
            val dfaScale2 = intArrayOf(16, 32, 64)
            val alpha1Dfa = DFA.dfa(rrFloatArray, dfaScale1, 1)
            val alpha2Dfa = DFA.dfa(rrFloatArray, dfaScale2, 1)
            // The arguments are positional, so their order must match the HrvParameters
            // constructor.
            HrvParameters(
                sdnn,
                meanInMs,
                rmssdInMs,
                apEn,
                cvi,
                csi,
                alpha1Dfa,
                alpha2Dfa,
                sympatheticPercentage,
            )
        }
        downstream.emit(parameters)
    }
}
