package vet.inpulse.core.signalprocessing.nibp.internal

/**
 * Sealed class representing the result of a correlation calculation.
 */
internal sealed class CorrelationResult {
    /**
     * Represents a successful correlation calculation result.
     *
     * @property correlationSignal The array of correlation values
     * @property indexMax The index of the maximum correlation value
     */
    data class Success(
        val correlationSignal: List<Double>,
        val indexMax: Int,
    ) : CorrelationResult()

    /**
     * Represents a failed correlation calculation result.
     *
     * @property error The error that occurred during calculation
     */
    data class Failed(
        val error: Exception,
    ) : CorrelationResult()
}
