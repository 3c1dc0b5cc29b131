/*
 * Outcome of a score calculation: either the score signal with its indexed peaks, or the exception
 * that stopped it.
 */
package vet.inpulse.core.signalprocessing.nibp.internal

sealed class TheoreticalScoreCalculatorResult {
    data class Success(
        val scoreSignal: List<Double>,
        val scorePeaks: List<IndexedValue<Double>>,
    ) : TheoreticalScoreCalculatorResult()

    data class Failed(val error: Exception) : TheoreticalScoreCalculatorResult()
}
