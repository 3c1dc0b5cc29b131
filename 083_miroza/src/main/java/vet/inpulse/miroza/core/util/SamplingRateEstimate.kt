package vet.inpulse.miroza.core.util

/**
 * Holds a sampling rate estimate along with its estimation timestamp.
 *
 * @property estimateValue the estimated sampling rate in Hz.
 * @property estimateEpoch timestamp in Unix epoch format of when the estimation occurred.
 *
 */
data class SamplingRateEstimate(
    val estimateValue: Float,
    val estimateEpoch: Long // Unix epoch format timestamp
)
