/*
 * Slides a theoretical envelope along a measured envelope, using the injected score builder. It
 * returns the positive peaks of the score signal, strongest first, with indices mapped back to the
 * measured envelope. Any exception inside becomes a Failed result rather than reaching the caller.
 */
package vet.inpulse.core.signalprocessing.nibp.internal

import vet.inpulse.math.findPeaks

internal class NibpTheoreticalScoreCalculator(
    val samplingFrequency: Int,
    private val scoreSignalBuilder: (FloatArray, FloatArray, Int) -> DoubleArray = DEFAULT_CALCULATOR
) {

    private val theoreticalEnvelopeCalculator: TheoreticalEnvelopeCalculator by lazy { TheoreticalEnvelopeCalculator(samplingFrequency) }

    fun calculateScoreSignal(
        envelope: FloatArray,
        theoreticalEnvelope: FloatArray = theoreticalEnvelopeCalculator.generateTheoreticalEnvelope(6f),
        leftIndex: Int = 0,
        rightIndex: Int = envelope.lastIndex,
        step: Int = 100
    ): TheoreticalScoreCalculatorResult =
        try {
            // subList excludes rightIndex, so the default lastIndex leaves out the final sample.
            // Bad indices throw here and end as Failed.
            val innerEnvelope = envelope.asList().subList(leftIndex, rightIndex)

            val theoreticalSize = theoreticalEnvelope.size
            if (theoreticalSize > innerEnvelope.size) {
                throw IllegalArgumentException("Fail to calculate correlation between signals: Theoretical envelope is bigger than real one.")
            }

            // add theoretical length padding to start and end of the signal
            val extendedEnvelope = FloatArray(innerEnvelope.size + theoreticalSize)
            // The real samples begin at theoreticalSize / 2 and the rest stays zero. With 10
            // samples and a template of 5, the array holds 15 values: 2 zeros first and 3 zeros
            // last.
            innerEnvelope.indices.forEach { i -> extendedEnvelope[i + theoreticalSize / 2] = innerEnvelope[i] }

            val scoreSignal = scoreSignalBuilder(extendedEnvelope, theoreticalEnvelope, step)
            val peaks = findPeaks(scoreSignal, doubleSided = true)
                .filter { it.value > 0.0 }
                .sortedByDescending { it.value }
                .map { it.copy(index = it.index * step + leftIndex) }
            if (peaks.isEmpty()) {
                throw IllegalArgumentException("Failed to calculate score between theoretical and real signals: no peak found.")
            }

            TheoreticalScoreCalculatorResult.Success(scoreSignal.asList(), peaks)
        } catch (ex: Exception) {
            TheoreticalScoreCalculatorResult.Failed(ex)
        }

}
