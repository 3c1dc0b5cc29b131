package vet.inpulse.miroza.core.util

import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for estimating the sampling rate from incoming data samples.
 *
 * Implementations of this interface are responsible for receiving time series data
 * (represented by sample ids and sample counts) and periodically updating an estimate
 * of the sampling rate (in Hz). The estimate can be observed for further processing or display.
 *
 * This interface also declares the `reset()` method, which will reset the internal state
 * of the implementation, as if it was freshly instantiated.
 *
 * The initial value of the estimate is initialised at null.
 */
interface SamplingRateEstimator {
    /**
     * Holds the current estimated sampling rate, or null if no estimate is available yet.
     */
    val estimatedSamplingRate: StateFlow<SamplingRateEstimate?>

    /**
     * Updates the sampling rate estimate with a new sample event.
     *
     * @param idOfFirstSample The identifier of the first sample in the sample event.
     * @param numSamples The number of samples in this sample event.
     */
    fun update(idOfFirstSample: Int, numSamples: Int)

    /**
     * Resets the internal state of the estimator. In particular will reset the estimated
     * sampling rate to null.
     */
    fun reset()
}
