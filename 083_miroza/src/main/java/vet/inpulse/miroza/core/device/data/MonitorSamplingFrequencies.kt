/*
 * Pairs optional ECG and PPG sampling rates; either may be null.
 */
package vet.inpulse.miroza.core.device.data

data class MonitorSamplingFrequencies(
    val ecgFs: Float?,
    val ppgFs: Float?
)
